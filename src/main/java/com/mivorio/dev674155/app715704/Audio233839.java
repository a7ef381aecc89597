/*
 * Shows a playlist of audio tracks as a list with a control bar (play, pause, previous, next, seek
 * bar, shuffle and repeat indicators) and per-row context menus for track info, sound settings,
 * sharing, playback and downloads. Playback runs in AudioService: the activity binds to it between
 * onStart and onStop to read state and hand over its playlist, sends commands as start-service
 * intents, and follows state through broadcasts received by receivers registered over the same
 * span. An expandable playlist is loaded, expanded or saved by the playlist manager service, which
 * returns the list through its static current-playlist slot and a broadcast; otherwise the list is
 * built from resource arrays in onCreate. Shuffle and repeat modes live in shared preferences and
 * are applied to both the activity's and the service's playlist. Track info is fetched by a
 * background task behind progress dialog 3 and shown in dialog 2, with its texts kept in the
 * instance state across recreation.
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

public class Audio233839 extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

  /**
   * Static, so one ParentChecker serves every instance of this activity; isParentReachable is its
   * only use here.
   */
  private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

  /**
   * Background colour for the music controls, taken from onToolbarSwatchReady only when the swatch
   * colour is not -1.
   */
  private int toolbarColor;
  /**
   * Last text passed to setTrackTitle; saved as "StatusText" so onCreate can restore the title,
   * and compared with R.string.no_track when playback stops or the now-playing text changes.
   */
  private String statusText;
  /**
   * Flipped on each blink tick; when true the tick makes the current-time view visible, otherwise
   * invisible, so the text alternates once per tick.
   */
  private boolean blinkVisible = false;

  /**
   * Set in onServiceConnected from the binder and cleared only in onDestroy, so it can still be
   * non-null after onStop has unbound; every use checks it for null first.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  /**
   * Set and cleared by cacheConnection; cacheService stays null until that connection reports in,
   * and while it is null the download and delete menu actions fall back to start-service intents.
   */
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Cancelled and cleared in onStop; its background work reads the playlist and both services
   * through its activity field.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * Inflated in onCreateDialog(2) and reused by onPrepareDialog to fill the sections and by
   * onSaveInstanceState to read the scroll offset.
   */
  private View trackInfoView;
  /**
   * Vertical scroll offset of the track info scroll view; saved while the dialog shows, restored
   * by a posted scroll in onPrepareDialog, and set to 0 whenever new info arrives so that info
   * opens at the top.
   */
  int trackInfoScrollY;
  /**
   * Track info texts rendered by onPrepareDialog(2); a null or empty value hides its whole section
   * (heading, divider and text), except the title, which falls back to
   * R.string.track_has_no_title. All six survive recreation through the instance state.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Item whose info is being looked up; set before showDialog(3) and read by onPrepareDialog(3) to
   * start the task, cleared when the lookup ends or is cancelled, and saved as "GettingTrackInfo"
   * so a recreated activity fetches again.
   */
  AudioItem pendingTrackItem;
  /**
   * The running lookup task; cancelled by the progress dialog's cancel listener and in onDestroy.
   */
  TrackInfoTask trackInfoLoader;
  /**
   * A live item whose URI equals this string is not fetched: onPrepareDialog shows it with
   * TrackResult.empty() instead. Being volatile, a write from any thread is seen by the next read;
   * kept in the instance state under "LastBad7Html".
   */
  volatile String lastBadHtml;

  /**
   * Result of Playlist.isExpandable for this activity's resource arrays. When true the playlist
   * comes from the playlist manager service, is saved in onStop and reloaded or re-expanded in
   * onRestart; when false it is built straight from the arrays in onCreate.
   */
  private boolean playlistExpandable;
  /**
   * Cleared in onCreate; while set, refreshList and onServiceConnected start track 0 and then
   * clear it, so the pending start happens at most once.
   */
  private boolean refreshPending;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh item from the options menu; its action view is expanded to show progress while the
   * playlist expands. Null before the menu is built or when needRefresh is false, and showRefresh
   * then only records the request.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a showRefresh call made while refreshMenuItem was null; onCreateOptionsMenu replays it
   * once the item exists, and hideRefresh clears it.
   */
  private boolean startProgressWhenReady;
  /**
   * Keeps the refresh item in the options menu; set for expandable playlists and saved as
   * "NeedRefreshAction".
   */
  private boolean needRefresh;
  /**
   * True while the track info dialog should be showing; set by showTrackInfo, cleared by the
   * dialog's OK button and cancel, and saved so onCreate knows the info was on screen.
   */
  boolean showingTrackInfo;
  /**
   * The activity's playlist; onServiceConnected can swap it for the service's own object, and the
   * playlist manager broadcasts replace it with the loaded or expanded list.
   */
  private Playlist playlist;
  /**
   * Cleared when the cache service disconnects.
   */
  private CacheStore pendingDownload;
  /**
   * These views are found lazily by their setters; onStop nulls titleView and seekBar so they are
   * looked up again after a restart, and playTrack nulls titleView so updateSeekBar refreshes the
   * title.
   */
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView timeTotalView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Passed to AppLabel.get to build the fallback share text when no track text can be built.
   */
  int shareLabelId = -1;
  /**
   * Request code (1 ringtone, 2 notification, 3 alarm) and playlist position of a sound request in
   * flight; -1 means none. They carry the request across the rationale dialog, the system
   * permission prompt and the write-settings screen, and each end of that flow resets both to -1.
   */
  private int pendingPermissionRequest = -1;
  private int pendingRingtoneType = -1;
  /**
   * Refreshed from PodcastPreferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast, created on first use; showToast replaces its text and shows it again.
   */
  private Toast toast = null;

  /**
   * Tint colours for the control bar; applyToolbarColors sets both, primary for playback controls
   * and active mode indicators, accent for inactive indicators.
   */
  private int primaryColor = -536870913;
  private int accentColor = -536870913;
  /**
   * serviceBound is true once playerConnection has connected; serviceBinding is true from the
   * bindService call until onStop. onStart binds only when both are false, and onStop unbinds when
   * either is true, so each bind has one matching unbind.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * The three sound-setting entries start disabled: onCreateTrackContextMenu omits them and
   * onContextItemSelected ignores their groups while these are false. Sharing starts enabled and
   * visible.
   */
  private boolean ringtoneMenuEnabled = false;
  private boolean notificationMenuEnabled = false;
  private boolean alarmMenuEnabled = false;
  private boolean shareMenuEnabled = true;
  private boolean shareMenuVisible = true;

  /**
   * Created with the looper of the thread that constructs the activity; lookup results are posted
   * to it so the dialog work runs there.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation read in onCreate.
   */
  private int rotation = -1;

  /**
   * Binding to the audio service: on connect the activity and the service settle on one playlist,
   * then the seek bar and mode indicators are brought up to date.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder carries a reference to the service; the cast ties this connection to binders of
      // type ServiceBinder.
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      serviceBound = true;
      // Runs before the playlist handover, so it reflects whatever the service held at connect
      // time.
      updateSeekBar();
      // A paused service keeps the current-time text steady instead of blinking.
      if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (blinkTimer != null) blinkTimer.stop();
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // Three outcomes: a non-empty service list that is the same playlist is adopted, so both
        // sides share one object and its current index; an empty or absent service list is
        // replaced with the activity's; a non-empty, different service list is left alone and the
        // activity keeps its own.
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // Take over the service's playlist if it is the same one
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            // Handovers in this class pair setPlaylist with trackIndex 0 and autoplay off, as
            // playTrack and the Pause and Stop menu actions also do.
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(servicePlaylist);
          }
        }
        else {
          audioService.setPlaylist(playlist);
          audioService.trackIndex = 0;
          audioService.setAutoPlay(false);
        }
        // Starts the first track once, now that a service exists to play it.
        if (refreshPending) {
          playTrack(0);
          refreshPending = false;
        }
      }
      // The indicators follow the stored preferences rather than the service's modes.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override public final void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  /**
   * Binding to the cache service; once connected it is asked for this activity's cache file, and
   * the context-menu download actions call it directly instead of sending intents.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override public final void onServiceConnected(ComponentName name, IBinder binder) {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheBound = true;
      cacheService.requestCache("Audio233839_cache.dat");
    }

    @Override public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // Drops the pending download together with the connection.
      pendingDownload = null;
    }
  };

  /**
   * Blinks the current-time view; started by the Stopped, Preparing and Playing broadcasts,
   * stopped when playback pauses, when the service connects paused, and in onDestroy.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override public void run() {
      if (timeCurrentView != null) {
        if (blinkVisible) timeCurrentView.setVisibility(View.VISIBLE);
        else timeCurrentView.setVisibility(View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Moves the seek bar and the elapsed time once a second while the service plays; it reposts
   * itself only while isPlaying is true, so the loop ends on the first tick after playback stops.
   * updateSeekBar starts it.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int pos = audioService.getPosition();
          // The service reports -1 when it has no position; the text then shows "0:00".
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTimeText(TimeFormatter.format(pos));
          }
          else {
            seekBar.setProgress(pos);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(this, 1000);
          }
        }
      }
    }
  };

  /**
   * Builds the share text for one item. Example: title "Song", artist "A", album "B", year "1999"
   * gives "Song (A, B, 1999)". Title "Song" with only year "1999" gives "Song (1999)". Streams add
   * a space and their URI. With no title the URI alone is used; with a null item the text is
   * empty. A non-empty result is wrapped in R.string.listening_to.
   */
  private String describeItem(AudioItem item) {
    String thisVoice = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String extra = "";
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        // Only the parts present are joined with ", ", so title "Song" with artist "A" and year
        // "1999" but no album gives "Song (A, 1999)".
        if (hasArtist || hasAlbum || hasYear) {
          extra = title + " (";
          if (hasArtist) {
            extra += artist;
            if (hasAlbum) {
              extra += ", " + album;
            }
            if (hasYear) {
              extra += ", " + year;
            }
          }
          else {
            if (hasAlbum) {
              extra += album;
              if (hasYear) {
                extra += ", " + year;
              }
            }
            else {
              if (hasYear) extra += year;
            }
          }
          extra += ")";
        }
        else {
          extra += title;
        }
        if (item.showsUrl()) {
          if (extra.length() > 0) extra += " ";
          extra += item.uri;
        }
        thisVoice = extra;
      }
      else {
        // If no title, show audio URI
        String uri = item.uri;
        // With neither title nor URI the result stays empty; both callers then fall back to the
        // app-label share text.
        if (uri != null && uri.length() > 0) {
          thisVoice = item.uri;
        }
      }
    }
    return thisVoice.length() > 0 ? getString(R.string.listening_to, thisVoice) : "";
  }

  /**
   * Starts a ringtone, notification or alarm assignment that needs storage write permission. The
   * second argument is the playlist position and goes to setRingtone as such. Code and position
   * are stored first because the rationale dialog and onRequestPermissionsResult finish the work
   * later; with permission already granted it runs now. Example: which 2 and type 4 with
   * permission granted call setRingtone(4, TYPE_NOTIFICATION) and reset both pending values.
   */
  private void checkPermissionAndSet(int which, int type) {
    pendingPermissionRequest = which;
    pendingRingtoneType = type;
    if (ContextCompat.checkSelfPermission(this,
      Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // With a rationale to show, the request waits for the confirm dialog; its OK asks the system
      // using the stored code.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Audio233839.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  // Declining or dismissing drops the request so no later callback acts on it.
                  pendingPermissionRequest = -1;
                  pendingRingtoneType = -1;
                  break;
              }
            }
          }, new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
              pendingPermissionRequest = -1;
              pendingRingtoneType = -1;
            }
          }
        );
      }
      else {
        // The request code is the action code, so onRequestPermissionsResult can pick the sound
        // type from it.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          which);
      }
    }
    else {
      // Request codes: 1 ringtone, 2 notification sound, 3 alarm sound
      switch (which) {
        case 1:
          setRingtone(type, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtone(type, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingPermissionRequest = -1;
      pendingRingtoneType = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved playlist JSON, passing ms as its maximum
   * age. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the latter
   * makes the receiver expand the playlist from resources instead. onCreate passes one day, or 0
   * when track info was showing or being fetched; onRestart passes one day.
   */
  private void loadPlaylist(long ms) {
    Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233839.PlaylistManager.action.LOAD", null,
      this, Audio233839_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233839_playlist.json");
    intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS", ms);
    startService(intent);
  }

  /**
   * Receives a lookup result, ends the lookup and posts the rest to the handler. A null result
   * posts the error runnable; otherwise the progress dialog is removed, the fields are filled and
   * dialog 2 is shown. Title example: item "Radio One" with song title "Live Set" becomes "Radio
   * One", two line separators, then "Live Set"; with an empty song title it stays "Radio One".
   */
  void showTrackInfo(AudioItem item, TrackResult shoutcast) {
    trackInfoLoader = null;
    pendingTrackItem = null;
    if (handler != null) {
      final AudioItem finalItem = item;
      final TrackResult shoutcastResult = shoutcast;
      // A failed fetch (null) only removes dialog 3 and shows a toast.
      handler.post(shoutcast == null ? new Audio233839TrackInfoErrorRunnable(this) : new Runnable() {
        @Override public void run() {
          removeDialog(3);

          // A non-empty result supplies the song title and, for live items, a status and listener
          // section; the empty result leaves just the item title and no listener section.
          if (shoutcastResult != null && shoutcastResult != TrackResult.empty()) {
            final String eol = System.getProperty("line.separator");
            if (shoutcastResult.getSongTitle().length() > 0) {
              trackInfoTitle = finalItem.title + eol + eol + shoutcastResult.getSongTitle();
            }
            else {
              trackInfoTitle = finalItem.title;
            }

            // Only a live item gets the listener section: status, current and unique listeners,
            // peak, maximum and bitrate, each on its own line.
            String status = shoutcastResult.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            // A remote file has no stream section.
            trackInfoShoutcast = !finalItem.source.isLive() ? "" : status + eol + getString(R.string.metadata_current_listeners,
              shoutcastResult.currentListeners, shoutcastResult.uniqueListeners)
              + eol + getString(R.string.metadata_peak_listeners,
              shoutcastResult.peakListeners)
              + eol + getString(R.string.metadata_max_listeners,
              shoutcastResult.maxListeners)
              + eol + getString(R.string.metadata_bitrate,
              shoutcastResult.bitrate);
          }
          else {
            trackInfoTitle = finalItem.title;
            trackInfoShoutcast = "";
          }
          // Artist, album and year are a remote file's tags; a stream has none, so their sections
          // stay hidden in the dialog.
          trackInfoArtist = shoutcastResult.artist;
          trackInfoAlbum = shoutcastResult.album;
          trackInfoYear = shoutcastResult.year;
          // The description comes from the playlist item, not from the result.
          trackInfoDescription = finalItem.description;
          // New info always opens at the top of the scroll view.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          hasNewHtml(finalItem.uri);
        }
      });
    }
  }

  /**
   * Applies a shuffle mode to the activity's playlist and the service's playlist, refreshes the
   * indicator, stores the mode, and shows toastMsg when it is non-empty; the options-menu choices
   * pass null so no toast appears.
   */
  private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        // Reshuffles the activity's list each time SHUFFLE is chosen; SEQUENTIAL only changes the
        // mode.
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      boolean updated = false;
      // The service's list is shuffled only when its order differs from the activity's freshly
      // shuffled list, or when the activity has no list; a list already in that order is not
      // shuffled again.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist != null) {
          updated = !servicePlaylist.hasSameOrder(playlist);
        }
        else {
          updated = true;
        }
        if (updated) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(shuffleMode);
    // Store the mode for next time
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity",
      Context.MODE_PRIVATE);
    // Stored under "PLAYLIST_MODE" in the shared preferences that getShuffleMode reads; commit
    // writes synchronously, so the next getShuffleMode sees the new mode.
    if (prefs != null) {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null) {
        ed.putString("PLAYLIST_MODE", shuffleMode.name());
        ed.commit();
      }
    }
    if (toastMsg != null && toastMsg.length() > 0) {
      showToast(toastMsg);
    }
  }

  /**
   * SHUFFLE tints with primaryColor and keeps the current drawable; SEQUENTIAL and any other mode
   * set the shuffle icon and tint with accentColor.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (btn != null) {
      switch (mode) {
        case SEQUENTIAL:
          btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * OFF uses the plain repeat icon in accentColor, ALL_TRACKS the plain icon in primaryColor,
   * ONE_TRACK the repeat-one icon in primaryColor.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
    if (img != null) {
      switch (mode) {
        case OFF:
          img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          img.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies a repeat mode to the service and the activity's playlist, updates the indicator and
   * stores the mode under "REPEAT_MODE" for getRepeatMode; toastMsg is shown only when non-empty.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    // Store the mode for next time
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity",
      Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null) {
        ed.putString("REPEAT_MODE", mode.name());
        ed.commit();
      }
    }
    if (toastMsg != null && toastMsg.length() > 0) {
      showToast(toastMsg);
    }
  }

  /**
   * Both buttons share one listener, which tells them apart by the button constant; back or an
   * outside touch goes to the cancel listener instead.
   */
  private void showConfirmDialog(String msg,
                                 DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancel) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg)
      .setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener)
      .setOnCancelListener(cancel)
      .create().show();
  }

  /**
   * Of play and pause, exactly one is made visible. Pause shows only when playing is true and the
   * service plays this activity's playlist; otherwise play shows, so playback of another playlist
   * still leaves a play button here.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean isPlaying = playing && isPlaybackActive();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying) playButton.setVisibility(View.GONE);
      else playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying) pauseButton.setVisibility(View.VISIBLE);
      else pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * True only with the cache service bound, a non-empty URI and an existing file at the path the
   * cache service maps the URI to.
   */
  private boolean hasCachedFile(String uri) {
    return cacheService != null && uri != null && uri.length() > 0
      && new File(cacheService.getValue(uri)).exists();
  }

  /**
   * False for a null URI and for one equal to lastBadHtml, so onPrepareDialog skips the network
   * lookup for that URI.
   */
  private boolean hasNewHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Used when the app may not change system settings: the confirm dialog's OK opens the system
   * screen for this package under request code 50, and onActivityResult resumes the request from
   * the stored code and position. Declining or dismissing resets both.
   */
  private void requestWriteSettings(int code, final int type) {
    pendingPermissionRequest = code;
    pendingRingtoneType = type;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.mivorio.dev674155.app715704"));
              startActivityForResult(intent, 50);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingPermissionRequest = -1;
              pendingRingtoneType = -1;
              break;
          }
        }
      }, new DialogInterface.OnCancelListener() {
        @Override public void onCancel(DialogInterface dialog) {
          pendingPermissionRequest = -1;
          pendingRingtoneType = -1;
        }
      }
    );
  }

  /**
   * Null or empty messages show nothing.
   */
  private void showToast(String msg) {
    if (msg != null && msg.length() > 0) {
      if (toast == null) {
        toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(msg);
        toast.show();
      }
    }
  }

  /**
   * Sets primaryColor and accentColor and tints the control bar with them. A color of -1 means
   * take the text colour of the toolbar theme; if that theme attribute is not resolved,
   * primaryColor keeps its previous value. accentColor is the theme's secondary text colour
   * derived from primaryColor, or primaryColor itself without the theme. Playback buttons, title
   * and times get primary; the shuffle and repeat indicators get accent.
   */
  private void applyToolbarColors(int color) {
    // Set default contrast if we need to
    if (color == -1) {
      int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
      }
    }
    else {
      primaryColor = color;
    }
    accentColor = primaryColor;
    int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
    }
    ImageView btnImg = (ImageView) findViewById(R.id.play);
    if (btnImg != null) btnImg.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    btnImg = (ImageView) findViewById(R.id.pause);
    if (btnImg != null) btnImg.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    TextView lbl = (TextView) findViewById(R.id.track_title);
    if (lbl != null) lbl.setTextColor(primaryColor);
    lbl = (TextView) findViewById(R.id.time_current);
    if (lbl != null) lbl.setTextColor(primaryColor);
    btnImg = (ImageView) findViewById(R.id.prev);
    if (btnImg != null) btnImg.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    btnImg = (ImageView) findViewById(R.id.next);
    if (btnImg != null) btnImg.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    btnImg = (ImageView) findViewById(R.id.indicator_shuffle);
    if (btnImg != null) btnImg.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    btnImg = (ImageView) findViewById(R.id.indicator_repeat);
    if (btnImg != null) btnImg.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    lbl = (TextView) findViewById(R.id.time_total);
    if (lbl != null) lbl.setTextColor(primaryColor);
  }

  /**
   * Checks in order: external storage mounted, a playlist, a valid position, a non-live item, and
   * a voice-capable device when the type is TYPE_RINGTONE. Each failing check shows a long toast;
   * passing all sends the item, the playlist folder and the type to SetRingtoneService, whose
   * result broadcast is received by SetRingtoneReceiver.
   */
  private void setRingtone(int position, int ringtoneType) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(position)) item = playlist.getItem(position);
        if (item != null) {
          if (item.source.isLive()) {
            // getRingtoneTypeName throws for any type other than the three RingtoneManager
            // constants used in this class.
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
              getRingtoneTypeName(ringtoneType)), android.widget.Toast.LENGTH_LONG).show();
          }
          else if (!isVoiceCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
              Toast.LENGTH_LONG).show();
          }
          else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        }
        else {
          android.widget.Toast.makeText(this, R.string.error_could_not_get_selected_item,
            android.widget.Toast.LENGTH_LONG).show();
        }
      }
      else {
        android.widget.Toast.makeText(this, R.string.error_no_playlist,
          android.widget.Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
        getRingtoneTypeName(ringtoneType)), android.widget.Toast.LENGTH_LONG).show();
    }
  }

  private void setTotalTimeText(String text) {
    if (timeTotalView == null) {
      timeTotalView = (TextView) findViewById(R.id.time_total);
    }
    if (timeTotalView != null) {
      timeTotalView.setText(text);
    }
  }

  /**
   * Plays the row at position. The activity's current index moves first, the item is taken from
   * the adapter, and nothing is sent unless both the item and the service exist; the playlist is
   * then handed to the service and a play intent carries the index. recyclerView must already
   * exist.
   */
  private void playTrack(int position) {
    if (playlist != null) playlist.setCurrentIndex(position);
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) item = (AudioItem) adapter.getItem(position);
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.trackIndex = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX", position);
      startService(intent);
      // updateSeekBar sets the title from the service only while titleView is null, so clearing it
      // makes the next update show the new track.
      titleView = null; // Make sure we update the title
      // Set the seekbar for the new song
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        updateSeekBar();
      }
    }
  }

  private void setCurrentTimeText(String text) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }

  /**
   * Always returns "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps a RingtoneManager type to its display name for the toasts; any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int type) {
    String result;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        result = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        result = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        result = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return result;
  }

  private void setTrackTitle(String title) {
    // Remember the title in case we need to refresh
    statusText = title;
    // Update the title
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  /**
   * Rebuilds the playlist from the resource arrays through the playlist manager service. The
   * expander's result, with the stored modes and this class as owner, is handed over through the
   * manager's static slot before the EXPAND intent is sent; the intent names the arrays and the
   * JSON file and asks for a save afterwards. Progress shows in the refresh item until
   * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233839.PlaylistManager.action.EXPAND", null,
      getApplicationContext(), Audio233839_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.storageKey = "Audio233839/playlist_715704_674155_233839";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio233839_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID", R.array.Audio233839_track_files);
    intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio233839_track_titles);
    intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio233839_track_descriptions);
    intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio233839_track_types);
    intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233839_playlist.json");
    intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefresh();
  }

  /**
   * Creates the adapter on the first call, with this activity as context, click listener and
   * context-menu listener, or gives the existing adapter the current playlist. Then it scrolls to
   * the row saved by savePreferences under "listIndex", and finally runs a pending start.
   */
  private void refreshList() {
    if (recyclerView != null) {
      // Connect the adapter
      if (recyclerView.getAdapter() == null) {
        PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio233839);
        recyclerView.setAdapter(adapter);
      }
      else {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) adapter.setPlaylist(playlist);
      }

      // Scroll to to correct position
      SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        int to = prefs.getInt("listIndex", 0);
        if (layoutManager != null) layoutManager.scrollToPosition(to);
      }
      // If refresh is pending, start it now
      if (refreshPending && playlist != null && audioService != null) {
        boolean updated = playlist.isSamePlaylist(audioService.getPlaylist());
        // The pending start plays track 0 when the service is stopped, or when it is paused on a
        // different playlist; otherwise playback is left alone.
        if (audioService.isStopped() || (audioService.isPaused() && !updated)) playTrack(0);
        refreshPending = false;
      }
    }
  }

  /**
   * The stored name wins and OFF is its default, so a fresh install reads OFF. valueOf throws
   * IllegalArgumentException for a stored name that is not a RepeatMode constant. The fallbacks
   * below run only when no preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity",
      Context.MODE_PRIVATE);
    if (prefs != null) {
      String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(name);
    }
    if (mode == null) {
      if (playlist != null) mode = playlist.repeatMode;
      else if (audioService != null) mode = audioService.getRepeatMode();
      else mode = Playlist.RepeatMode.OFF;
    }
    return mode;
  }

  /**
   * Same rules as getRepeatMode, with "PLAYLIST_MODE" and SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity",
      Context.MODE_PRIVATE);
    if (prefs != null) {
      String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      mode = Playlist.ShuffleMode.valueOf(name);
    }
    if (mode == null) {
      if (playlist != null) mode = playlist.shuffleMode;
      else if (audioService != null) mode = audioService.getShuffleMode();
      else mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  /**
   * Saves the first fully visible row (0 when none is fully visible) and, with a playlist, its
   * playback state and current index, all in this activity's private preferences. Runs only once
   * layoutManager exists; called from onPause and before a refresh.
   */
  private void savePreferences() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) listIndex = 0;
      SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor ed = prefs.edit();
        if (ed != null) {
          ed.putInt("listIndex", listIndex);
          if (playlist != null) {
            ed.putString("playerState", playlist.playbackState.name());
            ed.putInt("currentTrack", playlist.getCurrentIndex());
          }
          ed.commit();
        }
      }
    }
  }

  /**
   * True when the service is set and the activity's playlist is the same playlist as the
   * service's. Seeking, prev and next through the service, the pause button and every
   * AudioServiceReceiver update depend on it.
   */
  private boolean isPlaybackActive() {
    return !(audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * Before API 23 apps need no user grant to write system settings, so the check passes.
   */
  private boolean canWriteSettings() {
    boolean result;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) result = true;
    else result = Settings.System.canWrite(this);
    return result;
  }

  /**
   * A null TelephonyManager counts as voice capable; only PHONE_TYPE_NONE says otherwise.
   */
  private boolean isVoiceCapable() {
    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Expands the refresh item's action view as a progress display, or records the request for
   * onCreateOptionsMenu if the menu is not built yet.
   */
  private void showRefresh() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    }
    else {
      startProgressWhenReady = true;
    }
  }

  // Steps of the track info helpers (TrackInfoCallback, ShowTrackInfoRunnable): the lookup has ended, and the dialog opens at the
  // top.
  void stopTrackInfoLookup() {
    trackInfoLoader = null;
    pendingTrackItem = null;
  }

  void resetTrackInfoScroll() {
    trackInfoScrollY = 0;
  }

  /**
   * Collapses the progress view if the item exists and always drops a recorded request.
   */
  private void hideRefresh() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Looks up the seek bar again and syncs it with the service. When the service plays this
   * activity's playlist the bar is enabled, its maximum set to the duration, its progress and both
   * time texts set, the once-a-second updater started if playing, a drag listener installed and
   * the play and pause buttons updated; otherwise the bar is disabled.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlaybackActive()) {
        seekBar.setEnabled(true);
        // Without a track the bar stays enabled at progress 0.
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          if (titleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int pos = audioService.getPosition();
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTimeText(TimeFormatter.format(pos));
          }
          else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int duration = audioService.getDuration();
          // A duration of -1 shows "0:00".
          if (duration != -1) {
            setTotalTimeText(TimeFormatter.format(duration));
          }
          else {
            setTotalTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Only user drags seek, and only while the service plays this playlist; the elapsed
            // text follows the drag even when no seek is sent.
            if (fromUser && audioService != null) {
              if (isPlaybackActive()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override public void onStartTrackingTouch(SeekBar bar) {
          }

          @Override public void onStopTrackingTouch(SeekBar bar) {
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * The playlist goes to the manager through its static slot before the SAVE intent, which names
   * the JSON file; the manager answers with PLAYLIST_SAVED, which needs no action.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev674155.app715704.Audio233839.PlaylistManager.action.SAVE", null,
      this, Audio233839_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233839_playlist.json");
    Audio233839_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Negative positions are ignored.
   */
  @Override public final void onTrackClick(int position) {
    if (position >= 0) {
      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Builds a row's context menu. Each entry's group id names the action and its item id is the row
   * position, which onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification sound, 3
   * alarm sound, 4 share. The info entry needs a non-null item; the ringtone entry also needs a
   * voice-capable device.
   */
  @Override public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneMenuEnabled && isVoiceCapable()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio233839_activity_title);
  }

  @Override protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Class names read from R.array.activity_000_classes.
   */
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Delegates to the shared checker with the key "material".
   */
  protected boolean isParentReachable() {
    return helper.isReachable(this, "material");
  }

  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Request code 50 is the write-settings screen opened by requestWriteSettings. If the grant was
   * given and a request is still pending, checkPermissionAndSet runs again and may still ask for
   * storage permission; if not given, the request is dropped.
   */
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
          checkPermissionAndSet(pendingPermissionRequest, pendingRingtoneType);
        }
      }
      else {
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Routes taps on the control bar. Play sends the playlist and its current index to the service;
   * pause and stop send the matching actions; prev and next go through the service only while it
   * plays this playlist.
   */
  @Override public void onClick(View view) {
    if (view != null) {
      int viewId = view.getId();
      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.trackIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // The index comes from the activity's playlist, which prev and next move locally while
          // nothing plays; without a playlist it is 0.
          int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
          intent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (viewId == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      }
      else if (viewId == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }
      else if (viewId == R.id.prev) {
        if (isPlaybackActive()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null) {
          // With nothing playing, prev and next only move the activity's current index and redraw
          // the rows; no playback starts.
          playlist.previous();
          RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
        }
      }
      else if (viewId == R.id.next) {
        if (isPlaybackActive()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
        }
      }
      else if (viewId == R.id.indicator_shuffle) {
        // Toggles between SEQUENTIAL and SHUFFLE using the stored mode.
        Playlist.ShuffleMode mode = getShuffleMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (viewId == R.id.indicator_repeat) {
        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for example OFF becomes ONE_TRACK
        // with the "repeating current song" toast.
        Playlist.RepeatMode repeat = getRepeatMode();
        switch (repeat) {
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
        }
      }
    }
  }

  /**
   * Decodes context-menu picks: the item id is the row position and the group id the action. Every
   * known group returns true even when its feature flag is off or nothing happens; only an id of
   * -1 or an unknown group goes to super.
   */
  @Override public boolean onContextItemSelected(MenuItem menuItem) {
    boolean consumed = false;
    int position = menuItem.getItemId();
    if (position != -1) {
      Intent intent;
      switch (menuItem.getGroupId()) {
        case 1: // Set as ringtone
          if (ringtoneMenuEnabled) {
            // Without the write-settings grant the request first goes through the system screen;
            // with it, straight to the storage permission check.
            if (canWriteSettings()) {
              checkPermissionAndSet(1, position);
            }
            else {
              requestWriteSettings(1, position);
            }
          }
          consumed = true;
          break;
        case 2: // Set as notification sound
          if (notificationMenuEnabled) {
            if (canWriteSettings()) {
              checkPermissionAndSet(2, position);
            }
            else {
              requestWriteSettings(2, position);
            }
          }
          consumed = true;
          break;
        case 3: // Set as alarm sound
          if (alarmMenuEnabled) {
            if (canWriteSettings()) {
              checkPermissionAndSet(3, position);
            }
            else {
              requestWriteSettings(3, position);
            }
          }
          consumed = true;
          break;
        case 6: // Track info
          // Both branches store the item and open the progress dialog; onPrepareDialog(3) picks
          // the lookup by item kind.
          if (playlist != null) {
            AudioItem item = null;
            item = playlist.getItem(position);
            if (item != null) {
              if (item.source.isLive()) {
                pendingTrackItem = item;
                showDialog(3);
              }
              else {
                pendingTrackItem = item;
                showDialog(3);
              }
            }
          }
          consumed = true;
          break;
        case 4: // Share
          if (shareMenuEnabled) {
            intent = null;
            if (playlist != null) {
              AudioItem item = playlist.getItem(position);
              if (item != null) {
                String thisVoice = describeItem(item);
                // Falls back to the app-label text when describeItem returns "" for an item with
                // neither title nor URI.
                String listeningToWhat = thisVoice.length() == 0 ?
                  getString(R.string.listening_to, AppLabel.get(this, shareLabelId)) : thisVoice;
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningToWhat);
              }
              else {
                android.widget.Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  android.widget.Toast.LENGTH_LONG).show();
              }
            }
            else {
              android.widget.Toast.makeText(this, R.string.error_no_playlist,
                android.widget.Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          consumed = true;
          break;
        // Play and resume both start the row through playTrack.
        case 14: // Play
          playTrack(position);
          getEventName();
          getActivityTitleForAnalytics();
          consumed = true;
          break;
        case 15: // Resume
          playTrack(position);
          getEventName();
          getActivityTitleForAnalytics();
          consumed = true;
          break;
        // Pause and stop act only on the row that is the current track of the playlist the service
        // is playing; other rows are ignored.
        case 16: // Pause
          if (audioService != null) {
            if (playlist != null) {
              boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
              if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
                audioService.trackIndex = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
              }
            }
          }
          consumed = true;
          break;
        case 17: // Stop
          if (audioService != null) {
            if (playlist != null) {
              boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
              if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
                audioService.trackIndex = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
              }
            }
          }
          consumed = true;
          break;
        case 18: // Restart
          if (audioService != null) {
            if (playlist != null) {
              boolean updated = false;
              boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
              if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
                audioService.trackIndex = 0;
                // The seek runs for both files and streams, and the cached position of the track
                // is reset to 0 as well.
                audioService.setAutoPlay(false);
                // Always seek to position zero if current track (also works for streams)
                audioService.seekTo(0);
                // Store position if saved
                if (cacheService != null) {
                  cacheService.putInt(playlist.getUri(position), 0);
                }
                updated = true;
              }
              else {
                // Not in current playlist, but try to set stored value to zero if saved
                if (cacheService != null) {
                  // A row that is not current only has its cached position reset, which needs the
                  // cache service.
                  cacheService.putInt(playlist.getUri(position), 0);
                  updated = true;
                }
              }
              // Rows are redrawn because their stored progress changed.
              if (updated) {
                // Update list since progress has changed
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                  adapter.notifyDataSetChanged();
                }
              }
            }
          }
          consumed = true;
          break;
        case 19: // Delete the downloaded file
          if (playlist != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
              // With the cache service bound the call goes to it directly; otherwise a DELETE
              // intent starts the service with the item URI.
              if (cacheService != null) {
                cacheService.deleteAudio(item.uri);
              }
              else {
                Intent service = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
                service.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", item.uri);
                startService(service);
              }
            }
          }
          consumed = true;
          break;
        case 12: // Download only
          if (playlist != null) {
            AudioItem item = playlist.getItem(position);
            // Live items and items that are not downloadable are skipped; groups 12 and 11 differ
            // only in the autoplay flag, false for download only and true for download and play.
            if (item != null && item.isDownloadable() && !item.source.isLive()) {
              if (cacheService != null) {
                cacheService.downloadAudio(item.uri, false, false);
              }
              else {
                intent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", item.uri);
                intent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          consumed = true;
          break;
        case 11: // Download and play
          if (playlist != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null && item.isDownloadable() && !item.source.isLive()) {
              if (cacheService != null) {
                cacheService.downloadAudio(item.uri, false, true);
              }
              else {
                intent = new Intent("com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", item.uri);
                intent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", true);
                startService(intent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            }
          }
          consumed = true;
          break;
        case 13: // Cancel download
          if (playlist != null) {
            // Cancelling needs a bound cache service; there is no intent path here.
            if (cacheService != null) {
              AudioItem item = playlist.getItem(position);
              if (item != null) {
                cacheService.cancelDownload(item.uri);
              }
            }
          }
          consumed = true;
          break;
      }
    }
    if (!consumed) consumed = super.onContextItemSelected(menuItem);
    return consumed;
  }

  /**
   * Sets up the control bar, list and listeners, restores saved state, and then chooses how the
   * playlist arrives. When the playlist manager is not loading or expanding, an expandable
   * playlist is requested from it and a fixed one is built directly from the resource arrays; when
   * the manager is busy, the playlist arrives later by broadcast and only the flags are set.
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio233839_activity_title);

    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.music_controls);
      viewStub.setInflatedId(ViewStub.NO_ID);
      // The stub is replaced by the music controls layout; if inflation yields no view the stub is
      // hidden.
      View oldView = viewStub.inflate();
      if (oldView == null) {
        viewStub.setVisibility(View.GONE);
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
    ImageButton btn = (ImageButton) findViewById(R.id.prev);
    if (btn != null) btn.setOnClickListener(this);
    btn = (ImageButton) findViewById(R.id.next);
    if (btn != null) btn.setOnClickListener(this);
    btn = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (btn != null) btn.setOnClickListener(this);
    btn = (ImageButton) findViewById(R.id.indicator_repeat);
    if (btn != null) btn.setOnClickListener(this);
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true); // Size of rows won't change
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    boolean getTrackInfo = false;
    // Restores the fields written by onSaveInstanceState; a pending lookup or a showing info
    // dialog makes the playlist load below use a maximum age of 0.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null) getTrackInfo = true;
      if (showingTrackInfo) getTrackInfo = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) setTrackTitle(statusText);
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    // Cleared on every creation, so a pending start never carries over.
    refreshPending = false;

    // Load or create the playlist
    if (!Audio233839_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
        R.array.Audio233839_track_types, R.array.Audio233839_track_files);
      if (playlistExpandable) {
        needRefresh = true;
        // One day normally, 0 while track info was showing or being fetched.
        long ms = !showingTrackInfo && !getTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L; // 1 day
        loadPlaylist(ms);
      }
      else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio233839/playlist_715704_674155_233839";
        expander = expander.withResources(this,
          R.array.Audio233839_track_files,
          R.array.Audio233839_track_titles,
          R.array.Audio233839_track_descriptions,
          R.array.Audio233839_track_types);
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        this.playlist = expander.build();
        refreshList();
      }
    }
    else {
      // On a fresh start the expandable flags are derived again; after recreation they come from
      // the saved state.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio233839_track_types, R.array.Audio233839_track_files);
        needRefresh = playlistExpandable;
      }
      if (Audio233839_PlaylistManager.isExpanding(this)) {
        showRefresh();
      }
    }

    // Make sure hardware volume buttons work with the music stream
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }
    // -1 selects the toolbar theme's text colour until onToolbarSwatchReady supplies a contrast
    // colour.
    applyToolbarColors(-1);
  }

  /**
   * Dialog 3 is an indeterminate progress dialog; cancelling it cancels a running lookup and
   * removes it. Dialog 2 is the track info view, inflated into trackInfoView; OK and cancel clear
   * showingTrackInfo. Other ids go to super.
   */
  @Override protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case 3: // Progress while getting track info
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override public void onCancel(DialogInterface dialog) {
            // With no lookup running, cancel leaves the fields untouched.
            if (trackInfoLoader != null) {
              trackInfoLoader.cancel(true);
              trackInfoLoader = null;
              pendingTrackItem = null;
              removeDialog(3);
            }
          }
        });
        dialog = progress;
        break;
      case 2: // Track info
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
          .setCancelable(true)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          }).create();
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * The share item is shown as an action with its icon when shareMenuVisible is true and removed
   * otherwise. The refresh item is kept only while needRefresh is set, and a progress request
   * recorded before the menu existed is replayed now.
   */
  @Override public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareMenuVisible) {
      MenuItem shareMenu = menu.findItem(R.id.share);
      if (shareMenu != null) {
        shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenu != null) {
          shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenu.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    if (needRefresh) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) showRefresh();
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Cancels a running lookup and drops the service reference and the blink timer; the binding
   * itself is released in onStop.
   */
  @Override protected void onDestroy() {
    super.onDestroy();
    if (trackInfoLoader != null) {
      trackInfoLoader.cancel(true);
      trackInfoLoader = null;
    }
    pendingTrackItem = null;
    // Release the service
    audioService = null;
    if (blinkTimer != null) blinkTimer.stop();
  }

  /**
   * Share builds its text from what the service plays when it has a track, from the playlist's
   * current item otherwise, and from the app label when both give nothing. Refresh saves the list
   * position and re-expands the playlist.
   */
  @Override public boolean onOptionsItemSelected(MenuItem item) {
    boolean consumed = false;
    Intent intent;
    switch (item.getItemId()) {
      case R.id.share:
        String listeningToWhat;
        if (audioService != null && audioService.hasTrack()) {
          // Share based on what's playing
          String nowPlaying = audioService.getNowPlayingText();
          String thisVoice = "";
          // The "no track" placeholder is not shared. Example: now playing "Song" for an item that
          // shows its URL gives the listening-to text for "Song", a space and the URI.
          if (nowPlaying != null && nowPlaying.length() > 0 &&
            !nowPlaying.equals(getString(R.string.no_track))) {
            thisVoice = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem trackItem = audioService.getCurrentItem();
          if (trackItem != null && trackItem.showsUrl()) {
            if (thisVoice.length() > 0) {
              thisVoice = thisVoice + " ";
            }
            thisVoice = thisVoice + trackItem.uri;
          }
          listeningToWhat = thisVoice;
        }
        else {
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            listeningToWhat = describeItem(playlist.getCurrentItem());
          }
          else {
            listeningToWhat = "";
          }
        }
        if (listeningToWhat.length() == 0) {
          listeningToWhat = getString(R.string.listening_to, AppLabel.get(this, shareLabelId));
        }
        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, listeningToWhat);
        consumed = true;
        startActivity(intent);
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        consumed = true;
        break;
      case R.id.refresh:
        savePreferences();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        consumed = true;
        break;
      // Shuffle choices leave consumed false, so the returned value comes from super.
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      // Repeat choices act only when a playlist exists.
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          consumed = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          consumed = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          consumed = true;
        }
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        consumed = true;
        break;
    }
    return consumed || super.onOptionsItemSelected(item);
  }

  /**
   * Stores the list position and playback state for the next refreshList and restart.
   */
  @Override protected void onPause() {
    super.onPause();
    savePreferences();
    retainingInstance = false;
  }

  /**
   * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the lookup for pendingTrackItem,
   * so each showDialog(3) starts a new one.
   */
  @Override protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      // Sections fill only while the info is meant to be on screen and the view exists.
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleTextView != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) titleTextView.setText(trackInfoTitle);
          else titleTextView.setText(getString(R.string.track_has_no_title));
        }
        View headerView = trackInfoView.findViewById(R.id.artist_heading);
        View lineView = trackInfoView.findViewById(R.id.artist_line);
        TextView valueTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (headerView != null) headerView.setVisibility(View.VISIBLE);
          if (lineView != null) lineView.setVisibility(View.VISIBLE);
          if (valueTextView != null) {
            valueTextView.setText(trackInfoArtist);
            valueTextView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (headerView != null) headerView.setVisibility(View.GONE);
          if (lineView != null) lineView.setVisibility(View.GONE);
          if (valueTextView != null) valueTextView.setVisibility(View.GONE);
        }
        headerView = trackInfoView.findViewById(R.id.album_heading);
        lineView = trackInfoView.findViewById(R.id.album_line);
        valueTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (headerView != null) headerView.setVisibility(View.VISIBLE);
          if (lineView != null) lineView.setVisibility(View.VISIBLE);
          if (valueTextView != null) {
            valueTextView.setText(trackInfoAlbum);
            valueTextView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (headerView != null) headerView.setVisibility(View.GONE);
          if (lineView != null) lineView.setVisibility(View.GONE);
          if (valueTextView != null) valueTextView.setVisibility(View.GONE);
        }
        headerView = trackInfoView.findViewById(R.id.year_heading);
        lineView = trackInfoView.findViewById(R.id.year_line);
        valueTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (headerView != null) headerView.setVisibility(View.VISIBLE);
          if (lineView != null) lineView.setVisibility(View.VISIBLE);
          if (valueTextView != null) {
            valueTextView.setText(trackInfoYear);
            valueTextView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (headerView != null) headerView.setVisibility(View.GONE);
          if (lineView != null) lineView.setVisibility(View.GONE);
          if (valueTextView != null) valueTextView.setVisibility(View.GONE);
        }
        headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
        valueTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (headerView != null) headerView.setVisibility(View.VISIBLE);
          if (lineView != null) lineView.setVisibility(View.VISIBLE);
          if (valueTextView != null) {
            valueTextView.setText(trackInfoShoutcast);
            valueTextView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (headerView != null) headerView.setVisibility(View.GONE);
          if (lineView != null) lineView.setVisibility(View.GONE);
          if (valueTextView != null) valueTextView.setVisibility(View.GONE);
        }
        headerView = trackInfoView.findViewById(R.id.description_heading);
        lineView = trackInfoView.findViewById(R.id.description_line);
        valueTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (headerView != null) headerView.setVisibility(View.VISIBLE);
          if (lineView != null) lineView.setVisibility(View.VISIBLE);
          if (valueTextView != null) {
            valueTextView.setText(trackInfoDescription);
            valueTextView.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posted so the scroll runs after the current pass, once the new text is in place.
              scrollView.post(new Runnable() {
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
          if (headerView != null) headerView.setVisibility(View.GONE);
          if (lineView != null) lineView.setVisibility(View.GONE);
          if (valueTextView != null) valueTextView.setVisibility(View.GONE);
        }
      }
    }
    else if (id == 3) {
      // Three lookups: a live item is fetched by URI unless its URI equals lastBadHtml, in which
      // case the empty result is shown; an asset is read through its file descriptor; anything
      // else goes to StreamInfoTask, whose callback passes its result to showTrackInfo.
      AudioItem item = pendingTrackItem;
      if (item != null) {
        if (item.source.isLive()) {
          if (hasNewHtml(item.uri)) {
            pendingTrackItem = item;
            Audio233839TrackLoadCallback resultHandler = new Audio233839TrackLoadCallback(this, item);
            MetadataFetchTask task = new MetadataFetchTask(resultHandler);
            trackInfoLoader = task;
            task.execute(new String[]{item.uri});
          }
          else {
            showTrackInfo(item, TrackResult.empty());
          }
        }
        else {
          pendingTrackItem = item;
          Audio233839TrackInfoCallback resultHandler = new Audio233839TrackInfoCallback(this, item);
          if (item.isAsset()) {
            MetadataTask task = new MetadataTask(resultHandler);
            trackInfoLoader = task;
            try {
              String filename = item.uri;
              String folder = playlist != null ? playlist.folder : null;
              // The asset path is prefixed with the playlist folder when one is set: folder
              // "audio" and URI "a.mp3" open "audio/a.mp3".
              if (folder != null && !"".equals(folder))
                filename = folder + "/" + filename;
              AssetFileDescriptor afd = getAssets().openFd(filename);
              task.execute(new AssetFileDescriptor[]{afd});
            }
            catch (IOException ioe) {
              // When the asset cannot be opened the lookup ends and the show-info runnable is
              // posted with the item alone.
              ioe.printStackTrace();
              trackInfoLoader = null;
              pendingTrackItem = null;
              if (handler != null) {
                handler.post(new Audio233839ShowTrackInfoRunnable(this, item));
              }
            }
          }
          else {
            StreamInfoTask task = new StreamInfoTask(info -> showTrackInfo(item, info));
            trackInfoLoader = task;
            task.execute(new String[]{item.uri});
          }
        }
      }
      else if (handler != null) {
        // No pending item posts the error runnable.
        handler.post(new Audio233839TrackInfoErrorRunnable(this));
      }
    }
  }

  /**
   * Checks the submenu entries that match the stored shuffle and repeat modes; OFF is the default
   * entry for the repeat submenu.
   */
  @Override public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenu != null) {
      SubMenu subMenu = shuffleMenu.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode mode = getShuffleMode();
        MenuItem modeItem = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
          R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (modeItem != null) {
          modeItem.setChecked(true);
        }
      }
    }
    MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
    if (repeatMenu != null) {
      SubMenu subMenu = repeatMenu.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        int repeatItemId = R.id.repeat_mode_off;
        switch (mode) {
          case OFF:
            repeatItemId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            repeatItemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            repeatItemId = R.id.repeat_mode_all;
            break;
        }
        MenuItem modeItem = subMenu.findItem(repeatItemId);
        if (modeItem != null) {
          modeItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Codes 1 to 3 are the sound requests from checkPermissionAndSet; a grant sets the pending
   * position as the matching sound and a denial does nothing. Other codes go to super, and the
   * pending request is cleared in every case.
   */
  @Override public void onRequestPermissionsResult(int requestCode,
                                                   String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingPermissionRequest = -1;
    pendingRingtoneType = -1;
  }

  /**
   * After a restart an expandable playlist is refreshed according to the manager's status:
   * EXPANDED expands again, SAVED reloads with a one-day maximum age, other statuses do nothing.
   * Ads are refreshed too.
   */
  @Override protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio233839_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) expandPlaylist();
      else if (status == PlaylistStatus.SAVED) {
        long ms = DateUtils.DAY_IN_MILLIS; // 1 day
        loadPlaylist(ms);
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
   * Marks that the instance is being retained for a configuration change; onPause clears the mark.
   */
  @Override public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Writes the keys onCreate reads back. The scroll offset is read from the live view and written
   * only while info is showing; otherwise onCreate reads its default 0.
   */
  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingTrackItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View v = trackInfoView.findViewById(R.id.scrollview);
      if (v != null) {
        trackInfoScrollY = v.getScrollY();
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
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds to the audio service unless bound or binding, registers the three receivers once each,
   * and refreshes the seek bar. onStop undoes the binding and the registrations, so each start and
   * stop pair stays balanced.
   */
  @Override protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent;
      // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates the
      // service if it is not running.
      intent = new Intent("com.mivorio.dev674155.app715704.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev674155.app715704.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev674155.app715704.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev674155.app715704.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) this.registerReceiver(audioReceiver, filter);
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev674155.app715704.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) this.registerReceiver(ringtoneReceiver, filter);
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app715704.Audio233839.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev674155.app715704.Audio233839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev674155.app715704.Audio233839.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev674155.app715704.Audio233839.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev674155.app715704.Audio233839.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) this.registerReceiver(playlistReceiver, filter);
    }
    updateSeekBar();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding it, cancels the
   * cache sync, releases the binding even when it has not connected yet, and unregisters the
   * receivers. titleView and seekBar are cleared so they are looked up again on return.
   */
  @Override protected void onStop() {
    super.onStop();
    // Save the playlist unless the playlist manager is busy with it
    if (playlistExpandable && !Audio233839_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // A completed or pending binding is released.
    if (serviceBound || serviceBinding) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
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
    titleView = null;
    seekBar = null;
    hideRefresh();
  }

  /**
   * A defaultColor of -1 leaves the controls' background as it was; the contrast colour always
   * retints them, with -1 meaning the toolbar theme's text colour.
   */
  @Override protected void onToolbarSwatchReady(int defaultColor, int contrastColor) {
    if (defaultColor != -1) {
      toolbarColor = defaultColor;
      LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
      if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
    }
    applyToolbarColors(contrastColor);
  }

  @Override protected void onUserLeaveHint() {
  }

  @Override protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Nothing to do for either result
      if ("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.mivorio.dev674155.app715704.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Handles the playlist manager's answers. LOADED and EXPANDED both replace the activity's
   * playlist with the manager's current one, reapply the stored modes, hand it to the service, and
   * redraw the list and indicators; LOADED also saves it and syncs the seek bar, EXPANDED always
   * hides the progress. NOT_LOADED starts an expansion, and an ERROR with status ERROR_EXPANDING
   * hides the progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev674155.app715704.Audio233839.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Decided before the playlist is replaced: the service takes the new list when it has none
        // or holds the same playlist as the old activity list.
        boolean updatePlaylist = (audioService != null && (audioService.getPlaylist() == null ||
          audioService.getPlaylist().isSamePlaylist(playlist)));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio233839_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          attachPlaylist(Audio233839.this);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          savePlaylist();
          if (updatePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
          }
          updateSeekBar();
          if (audioService != null && isPlaybackActive()) {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
              if (blinkTimer != null) blinkTimer.stop();
            }
          }
        }
      }
      else if ("com.mivorio.dev674155.app715704.Audio233839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      }
      else if ("com.mivorio.dev674155.app715704.Audio233839.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean updatePlaylist = (audioService != null && (audioService.getPlaylist() == null ||
          audioService.getPlaylist().isSamePlaylist(playlist)));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio233839_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          attachPlaylist(Audio233839.this);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (updatePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
          }
        }
        hideRefresh();
      }
      else if ("com.mivorio.dev674155.app715704.Audio233839.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do
      }
      else if ("com.mivorio.dev674155.app715704.Audio233839.PlaylistManager.broadcast.ERROR".equals(action)) {
        // valueOf throws for a status string that is not a PlaylistStatus constant; only
        // ERROR_EXPANDING needs action here.
        String value = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS");
        if (value != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(value);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefresh();
              break;
          }
        }
      }
    }

    /**
     * Hands the activity's new playlist to the service while keeping its place. If the service has
     * no playlist, or its playlist matches, the new list is handed over directly, with the
     * service's playback state when there is an old list. A different playlist in the service
     * returns early and is left in the service.
     */
    private void attachPlaylist(Audio233839 activity) {
      Playlist newPlaylist = activity.playlist;
      if (activity.audioService != null && newPlaylist != null) {
        Playlist oldPlaylist = activity.audioService.getPlaylist();
        if (oldPlaylist != null) {
          if (!oldPlaylist.matches(activity.playlist)) {
            if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
              return;
            }
            // Starts from the service's old index. That index is reused only if it names, in the
            // new playlist, the track the service reports as current.
            int newIndex = oldPlaylist.getCurrentIndex();
            // Even if the indices are the same we need to make sure the current item is actually there
            if (newIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(newIndex), activity.audioService.getCurrentItem())) {
              // Find by item first, if that fails, find by string
              AudioItem item = activity.audioService.getCurrentItem();
              // Searched by item first, then by URI; with no current item, or no match, the index
              // is -1. Example: the current track at 3 in the old list and at 5 in the new one
              // gives indexOf 5, so the new list's current index becomes 5.
              if (item != null) {
                newIndex = newPlaylist.indexOf(item);
                if (newIndex == -1)
                  newIndex = newPlaylist.indexOfUri(item.uri);
              }
              else {
                newIndex = -1;
              }
            }
            // An invalid index leaves the new list's own current index.
            if (newPlaylist.isValidIndex(newIndex)) newPlaylist.setCurrentIndex(newIndex);
          }
          // The new list takes the service's playback state so its rows show the right status.
          newPlaylist.playbackState = activity.audioService.getPlaybackState();
        }
        activity.audioService.setPlaylist(newPlaylist);
        activity.audioService.trackIndex = 0;
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Updates the control bar from the service's broadcasts, but only while the service plays this
   * activity's playlist; broadcasts during playback of another playlist are ignored.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (isPlaybackActive()) {
        if ("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED".equals(action)) {
          String stateString = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.STATE");
          intent.getIntExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
          // The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
          AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
          switch (playbackState) {
            case Stopped:
              if (seekBar == null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              updatePlayPauseButtons(false);
              if (blinkTimer != null && timeCurrentView != null) {
                blinkTimer.start();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
              // The title is blanked on stop unless it already shows the "no track" text.
              if (statusText != null) {
                if (!statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle("");
                }
              }
              break;
            case Preparing:
              if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
              updatePlayPauseButtons(true);
              if (blinkTimer != null && timeCurrentView != null) {
                blinkTimer.start();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              break;
            case Playing:
              updateSeekBar();
              updatePlayPauseButtons(true);
              if (blinkTimer != null && timeCurrentView != null) {
                blinkTimer.start();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
              break;
            case Paused:
              updatePlayPauseButtons(false);
              if (blinkTimer != null) {
                blinkTimer.stop();
              }
              break;
            default:
              break;
          }
          // Rows are redrawn after every state change so each shows its new status.
          RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        }
        else if ("com.mivorio.dev674155.app715704.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            int pos = intent.getIntExtra("com.mivorio.dev674155.app715704.extra.SEEK_POSITION", 0);
            seekBar.setProgress(pos);
            setCurrentTimeText(TimeFormatter.format(pos));
          }
        }
        else if ("com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String stateString = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.NOW_PLAYING_TEXT");
          // Empty text becomes the "no track" placeholder; while the service is stopped, non-empty
          // text is blanked unless the title already shows that placeholder.
          if (stateString != null && stateString.length() != 0) {
            if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
              if (statusText != null) {
                if (!statusText.equals(getString(R.string.no_track))) {
                  stateString = "";
                }
              }
            }
          }
          else {
            stateString = getString(R.string.no_track);
          }
          setTrackTitle(stateString);
        }
        else if ("com.mivorio.dev674155.app715704.broadcast.TRACK_CHANGED".equals(action)) {
          // Nothing to do
        }
        else if ("com.mivorio.dev674155.app715704.broadcast.ERROR".equals(action)) {
          String errorMsg = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.ERROR_MESSAGE");
          // An error message replaces the title.
          if (errorMsg != null) setTrackTitle(errorMsg);
        }
      }
    }
  }

  /**
   * Reconciles the cache service's records with the playlist and the player in the background and
   * returns, as a Boolean, whether the rows need redrawing. activity must be set before execute,
   * since doInBackground reads it. onPostExecute redraws only when not cancelled and something
   * changed.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio233839 activity;

    @Override protected void onCancelled() {
    }

    @Override protected void onPostExecute(Object result) {
      boolean invalidate = (Boolean) result;
      if (!isCancelled()) {
        if (invalidate && activity.recyclerView != null) {
          RecyclerView.Adapter<?> adapter = activity.recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        }
      }
    }

    @Override protected Object doInBackground(Object[] params) {
      boolean invalidate = false;
      if (activity.playlist != null && activity.cacheService != null) {
        // Both settings are read once per run.
        boolean deleteUnused = CacheSettings.isCacheEnabled();
        boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean updatePlayback = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem currentItem;
          // The current item counts only when the service plays this playlist; otherwise rows are
          // compared against AudioItem.empty().
          if (updatePlayback)
            currentItem = activity.audioService.getCurrentItem();
          else currentItem = AudioItem.empty();
          int count = activity.playlist.size();
          // The loop checks for cancellation before each item, so onStop's cancel ends it early.
          for (int ii = 0; ii < count && !isCancelled(); ii++) {
            AudioItem item = activity.playlist.getItem(ii);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrent = item.isSameTrack(currentItem);
              CacheItem.CacheState state = null;
              if (activity.cacheService.contains(uri)) {
                CacheItem cacheInfo = activity.cacheService.getItem(uri);
                // The cached flag survives only when deleting unused files is enabled and the cached
                // file still exists. With that setting off, the flag is always cleared.
                if (cacheInfo.cached) {
                  boolean keepFile = deleteUnused && activity.hasCachedFile(uri);
                  if (!keepFile) {
                    // Clear the cached flag
                    activity.cacheService.putBoolean(uri, false);
                    invalidate = true;
                  }
                }
                state = cacheInfo.state;
                // Download queued items if enabled
                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                  // Queued entries start downloading when auto download is on, except live and
                  // non-downloadable items.
                  if (item.isDownloadable() && !item.source.isLive()) {
                    activity.cacheService.downloadAudio(item.uri, false, false);
                  }
                }
                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                  // if playing or streaming but not current, set state to stopped
                  if (!updatePlayback || !isCurrent) {
                    activity.cacheService.putItem(uri, CacheItem.CacheState.STOPPED);
                    invalidate = true;
                  }
                }
              }
              // The current track's entry takes the service's state: STREAMING or PLAYING while
              // playing, PAUSED while paused; any other state leaves the entry as it is.
              if (updatePlayback && isCurrent) {
                // If playing or streaming, get latest state
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.putItem(uri, CacheItem.CacheState.STREAMING);
                    invalidate = true;
                  }
                  else {
                    activity.cacheService.putItem(uri, CacheItem.CacheState.PLAYING);
                    invalidate = true;
                  }
                }
                else if (activity.audioService.isPaused()) {
                  activity.cacheService.putItem(uri, CacheItem.CacheState.PAUSED);
                  invalidate = true;
                }
              }
            }
          }
        }
        else {
          // Without a service, only the cached flags are reconciled.
          int count = activity.playlist.size();
          for (int ii = 0; ii < count && !isCancelled(); ii++) {
            AudioItem item = activity.playlist.getItem(ii);
            if (item != null) {
              String uri = item.uri;
              if (activity.cacheService.contains(uri)) {
                CacheItem cacheInfo = activity.cacheService.getItem(uri);
                if (cacheInfo.cached) {
                  boolean keepFile = deleteUnused && activity.hasCachedFile(uri);
                  if (!keepFile) {
                    // Clear the cached flag
                    activity.cacheService.putBoolean(uri, false);
                    invalidate = true;
                  }
                }
              }
            }
          }
        }
      }
      return new Boolean(invalidate);
    }
  }
}
