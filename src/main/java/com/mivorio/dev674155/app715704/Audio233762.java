/*
 * Shows one playlist of audio tracks in a RecyclerView and controls a bound AudioService by
 * sending it play, pause, stop, previous and next intents. The playlist is either built directly
 * from resource arrays or loaded and expanded by the Audio233762_PlaylistManager service. That
 * service answers with broadcasts handled by PlaylistManagerReceiver, which hands the result to
 * the audio service through syncServicePlaylist. Broadcasts from the audio service keep the seek
 * bar, time labels, title, play/pause buttons and blink timer in step. Shuffle and repeat modes
 * are stored in SharedPreferences and copied into both the local and the service playlist. onStart
 * binds the service and registers the receivers, and onStop undoes both.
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
 * The class serves as its own click listener for the control buttons and as both track listeners
 * of PlaylistAdapter, which refreshList builds by passing this three times.
 */
public class Audio233762 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
   /**
    * Gives the localized label used in setAsSound toasts. Only the three RingtoneManager types are
    * accepted; any other value throws IllegalArgumentException, so callers must pass one of them.
    */
   private String getSoundTypeName(int type) {
      String typeStr = "";
      if (type == RingtoneManager.TYPE_RINGTONE) {
         typeStr = this.getString(R.string.ringtone);
      } else if (type == RingtoneManager.TYPE_NOTIFICATION) {
         typeStr = this.getString(R.string.notification_sound);
      } else if (type == RingtoneManager.TYPE_ALARM) {
         typeStr = this.getString(R.string.alarm_sound);
      } else {
         throw new IllegalArgumentException("Invalid type: " + type);
      }

      return typeStr;
   }

   /**
    * Builds the share label. With a title, any non-empty album, artist and year follow in
    * parentheses, comma-separated in that order. For example, title "Song", album "Live" and
    * artist "Band" give "Song (Live, Band)". The url is appended after a space when showsUrl
    * is true. Without a title the url alone is used, or "" when it is empty too. A non-empty
    * result is wrapped in the listening_to string; an empty one is returned as "".
    */
   private String buildTrackLabel(AudioItem info) {
      String label = "";
      if (info != null) {
         String extra = "";
         label = info.title;
         if (label != null && label.length() > 0) {
            extra = info.album;
            String artist = info.artist;
            String year = info.year;
            // Once a value is present, the first one follows "(" directly and each later one is
            // prefixed with ", ". With no album, artist "Band" and year "1999" give "Song (Band,
            // 1999)"; with only a year the result is "Song (1999)".
            boolean haveAlbum = extra != null && extra.length() > 0;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveYear = year != null && year.length() > 0;
            if (haveAlbum || haveArtist || haveYear) {
               label = label + " (";
               if (haveAlbum) {
                  label = label + extra;
                  if (haveArtist) {
                     label = label + ", " + artist;
                  }

                  if (haveYear) {
                     label = label + ", " + year;
                  }
               } else if (haveArtist) {
                  label = label + artist;
                  if (haveYear) {
                     label = label + ", " + year;
                  }
               } else if (haveYear) {
                  label = label + year;
               }

               label = label + ")";
            }

            // The url goes after the parenthesised part, so the title "Song" with a url-showing
            // item gives "Song " followed by the uri.
            if (info.showsUrl()) {
               if (label.length() > 0) {
                  label = label + " ";
               }

               label = label + info.uri;
            }
         } else {
            label = info.uri;
            if (label == null || label.length() <= 0) {
               label = "";
            }
         }
      }

      return label.length() > 0 ? this.getString(R.string.listening_to, label) : "";
   }

   /**
    * Lower-cases the fixed word and appends the suffix, so the result is always "audio_event".
    */
   private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Set to true by the static initializer at the end of the class, as soon as the class loads.
    */
   private static boolean initialized;
   /**
    * Passed to AppLabel.get to build the share text when no track label can be made.
    */
   int fallbackId = -1;

   /**
    * True while the track info dialog is open. showTrackInfo sets it, and the dialog's OK and
    * cancel handlers clear it. It is saved in the instance state so onCreate can pick up the
    * dialog state again.
    */
   boolean showingTrackInfo;
   /**
    * Scroll offset of the description scroll view. onSaveInstanceState reads it from the live
    * view, and onPrepareDialog scrolls back to it.
    */
   int trackInfoScrollY;
   /**
    * These strings fill the track info dialog. showTrackInfo writes them, the instance state
    * carries them across recreation, and onPrepareDialog hides any section whose text is null or
    * empty.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Inflated in onCreateDialog. onPrepareDialog and onSaveInstanceState search it for the section
    * views and the scroll view.
    */
   View trackInfoView;
   /**
    * The item whose info is being fetched. A non-null value means a fetch is running. It is
    * parcelled into the saved state so that onCreate treats the screen as restoring, and
    * onPrepareDialog reads it to start the task.
    */
   AudioItem trackInfoItem;
   /**
    * The running info fetch. It is cancelled when the progress dialog is cancelled and in
    * onDestroy, and it is cleared whenever a result or a failure arrives.
    */
   TrackInfoTask trackInfoTask;
   /**
    * Cancelled and dropped in onStop.
    */
   CacheCheckTask cacheTask;
   /**
    * isNewHtml compares an item's uri with this value. A live item whose uri equals it gets an
    * empty result and no fetch. It is volatile and saved in the instance state.
    */
   volatile String lastBadHtml;

   private int toolbarColor;
   private static MivorioActivity.ParentChecker sMivorioHelper = new MivorioActivity.ParentChecker();
   /**
    * Says whether the resource arrays need the playlist manager to expand them. It decides between
    * load and direct build in onCreate, between save and no save in onStop, and whether onRestart
    * reloads.
    */
   private boolean playlistExpandable;
   /**
    * When true, the next service connection or refreshList starts track 0 and then clears the
    * flag. onCreate always starts it as false.
    */
   private boolean reloadPending;
   /**
    * Set while the activity hands over its non-configuration instance, and cleared again in
    * onPause.
    */
   private boolean retainingInstance;
   
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   /**
    * Set in onCreateOptionsMenu only when refreshNeeded holds, otherwise null. showRefreshIcon and
    * hideRefreshIcon expand and collapse its action view.
    */
   private MenuItem refreshMenuItem;
   /**
    * Remembers a request to show refresh progress made before the menu existed.
    * onCreateOptionsMenu replays it, and the flag survives recreation through the instance state.
    */
   private boolean progressShowing;
   /**
    * Keeps the refresh item in the options menu. It is set for expandable playlists and saved with
    * the instance state.
    */
   private boolean refreshNeeded;
   /**
    * The last text given to setTrackTitle. It is saved and restored, and compared with the
    * no_track string to decide whether a stopped player should blank the title.
    */
   private String statusText;
   /**
    * Read from PodcastPreferences on every onStart.
    */
   private PlayerType playerType;

   /**
    * The sound action and list row that are waiting on the permission flow, with -1 meaning none.
    * Every outcome resets both fields: grant, denial, cancel and the negative button.
    */
   private int pendingType;
   private int pendingItemId;
   /**
    * Set and cleared by cacheConnection.
    */
   private boolean cacheServiceBound;

   /**
    * The activity's own playlist. The service may hold this one or another; isSamePlaylist decides
    * which, and most UI updates depend on that check.
    */
   private Playlist playlist;
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;

   private AudioCacheService audioCacheService;
   private CacheConnectionHandle cacheConnector;

   /**
    * These view fields are looked up lazily, and null means look them up again. playTrack and
    * onStop set titleView to null, and onStop also sets seekBar to null, so the next update finds
    * fresh views.
    */
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView titleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private Toast toast;

   /**
    * Both colors are filled by applyColors from the toolbar swatch or the toolbar theme.
    */
   private int accentColor;
   private int inactiveColor;

   /**
    * serviceBinding is set before each bindService call, and onStop clears both flags after
    * unbinding. onStart binds only when both are false, which avoids a second bind.
    */
   private boolean serviceBound;
   private boolean serviceBinding;

   /**
    * These flags decide whether the context menu offers each action and whether
    * onContextItemSelected carries it out. The three sound flags start false; share starts true.
    */
   private boolean ringtoneAllowed;
   private boolean notificationAllowed;
   private boolean alarmAllowed;
   private boolean shareAllowed;
   private boolean shareVisible;

   /**
    * Flipped on each blink tick, so the current-time label alternates between visible and
    * invisible.
    */
   private boolean blinkOn;
   /**
    * Created in the constructor, so it posts to the thread that builds the activity. showTrackInfo
    * and the fetch callbacks use it to reach the UI thread.
    */
   private final Handler handler;
   /**
    * Screen rotation read from the default display in onCreate, and -1 until then.
    */
   private int rotation;

   private BlinkTimer blinkTimer;
   /**
    * Rereads the position once a second and reposts itself only while the service is playing. Once
    * playback stops, a new updateSeekBar call is needed to start it again.
    */
   private Runnable progressUpdater;

   private ServiceConnection audioConnection;

   private ServiceConnection cacheConnection;

   /**
    * Sets the defaults and builds the two service connections and the two runnables. The handler
    * comes from this constructor's thread, and the connections capture the outer fields, so they
    * act on this activity instance.
    */
   public Audio233762() {
      pendingType = -1;
      pendingItemId = -1;
      playerType = PlayerType.STREAM;
      toast = null;
      accentColor = -536870913;
      inactiveColor = -536870913;
      serviceBound = false;
      serviceBinding = false;
      ringtoneAllowed = false;
      notificationAllowed = false;
      alarmAllowed = false;
      shareAllowed = true;
      shareVisible = true;
      blinkOn = false;
      handler = new Handler();
      rotation = -1;
      audioConnection = new ServiceConnection() {
         // The binder is a ServiceBinder, and its serviceReference yields the service object
         // directly. So this works only for a service in the same process, and serviceBound
         // becomes true before any UI update uses the service.
         public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A paused service starts the blinking time label again on every connection; onStop
            // stops the timer each time.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
               if (blinkTimer != null) {
                  blinkTimer.start();
               }
            }

            // If the service already plays the same playlist, the activity adopts the service's
            // instance so the rows show its live state. If the service has no playlist, or an
            // empty one, it is handed ours. A different non-empty service playlist is left alone.
            if (playlist != null && audioService != null) {
               Playlist pl = audioService.getPlaylist();
               if (pl != null && pl.size() != 0) {
                  if (playlist.isSamePlaylist(pl)) {
                     playlist = pl;
                     audioService.trackIndex = 0;
                     audioService.setAutoPlay(false);
                     PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.setPlaylist(pl);
                     }
                  }
               } else {
                  audioService.setPlaylist(playlist);
                  audioService.trackIndex = 0;
                  audioService.setAutoPlay(false);
               }

               // Plays the first track once a reload is pending, then clears the request so it
               // runs only once.
               if (reloadPending) {
                  playTrack(0);
                  reloadPending = false;
               }
            }

            // Indicators come from the stored preferences rather than from the service, so they
            // match what loadShuffleMode and loadRepeatMode return elsewhere.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
         }

         // Only the flag is cleared; audioService keeps its last reference until onDestroy sets it
         // to null.
         public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
         }
      };
      cacheConnection = new ServiceConnection() {
         // Takes the cache service from the same binder type and asks it for this screen's cache
         // file once connected.
         public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.requestCache("Audio233762_cache.dat");
         }

         public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheConnector = null;
         }
      };
      blinkTimer = new BlinkTimer(new Runnable() {
         // Shows the label when blinkOn is set and hides it otherwise, then flips the flag.
         // Successive ticks alternate: hidden, visible, hidden.
         public final void run() {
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
      progressUpdater = new Runnable() {
         public final void run() {
            if (audioService != null && seekBar != null) {
               int pos = audioService.getPosition();
               // A position of -1 means there is none, so the text falls back to "0:00" instead of
               // being formatted.
               if (pos != -1) {
                  seekBar.setProgress(pos);
                  setCurrentTime(TimeFormatter.format(pos));
               } else {
                  seekBar.setProgress(pos);
                  setCurrentTime("0:00");
               }

               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            }

         }
      };
   }

   /**
    * Records the pending action, then asks for external storage write access. When access is
    * already granted, the sound is set at once. Otherwise, if Android wants a rationale, a confirm
    * dialog comes first. The request code is the action id, and onRequestPermissionsResult maps it
    * back to the sound type.
    */
   private void requestStoragePermission(int actionId, final int itemId) {
      this.pendingType = actionId;
      this.pendingItemId = itemId;
      if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showConfirmDialog(
                  this.getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener() {
                     public final void onClick(DialogInterface dialog, int which) {
                         switch (which) {
                         // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE. OK
                         // passes pendingType as the request code; any other button drops the
                         // pending action.
                         case -1:
                            ActivityCompat.requestPermissions(
                                  Audio233762.this,
                                  new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                                  pendingType);
                            break;
                         case -2:
                            pendingType = -1;
                            pendingItemId = -1;
                            break;
                         default:
                            pendingType = -1;
                            pendingItemId = -1;
                         }

                      }
                  }, new DialogInterface.OnCancelListener() {
                     public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingItemId = -1;
                     }
                  }
            );
         } else {
            ActivityCompat.requestPermissions(
                  this,
                  new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                  actionId
            );
         }
      } else {
         // pendingItemId was just set to itemId, so setAsSound gets the chosen row. An unknown
         // action id does nothing, but the pending state is still cleared.
         switch (actionId) {
         case REQUEST_SET_RINGTONE:
            this.setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
            break;
         case REQUEST_SET_NOTIFICATION:
            this.setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case REQUEST_SET_ALARM:
            this.setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
         }

         this.pendingType = -1;
         this.pendingItemId = -1;
      }

   }

   /**
    * Asks the playlist manager to load the saved JSON playlist no older than maxAge. The answer
    * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and NOT_LOADED leads to
    * expandPlaylist.
    */
   private void loadPlaylist(long maxAge) {
      Intent intent = new Intent(
            "com.mivorio.dev674155.app715704.Audio233762.PlaylistManager.action.LOAD",
            null, this, Audio233762_PlaylistManager.class
      );
      intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233762_playlist.json");
      intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      this.startService(intent);
   }

   /**
    * Drops the references only; a running task is not cancelled here.
    */
   void stopTrackInfoLookup() {
      trackInfoTask = null;
      trackInfoItem = null;
   }

   void resetTrackInfoScroll() {
      trackInfoScrollY = 0;
   }

   /**
    * Clears the fetch state and posts the dialog work to handler. The handler was created with the
    * activity, so the work runs on the UI thread. An empty result, compared by identity with
    * TrackResult.empty(), shows only the title and description. A failed fetch (null result) only
    * removes the progress dialog and toasts.
    */
   void showTrackInfo(final AudioItem info, final TrackResult result) {
      trackInfoTask = null;
      trackInfoItem = null;
      if (handler != null) {
         // The choice is made before posting: a null result posts the error runnable, and any
         // other result posts the dialog builder below.
         handler.post(result == null ? new Audio233762TrackInfoErrorRunnable(this) : new Runnable() {
            public final void run() {
               removeDialog(DIALOG_GETTING_TRACK_INFO);
               String newline = System.getProperty("line.separator");
               if (result != null && result != TrackResult.empty()) {
                  // A non-empty song title goes after a blank line. The item title "Station" with
                  // song "Tune" gives "Station", two line separators, then "Tune".
                  if (result.getSongTitle().length() > 0) {
                     trackInfoTitle = info.title + newline + newline + result.getSongTitle();
                  } else {
                     trackInfoTitle = info.title;
                  }

                  // A non-zero online value selects the online text. The five lines are joined
                  // with the platform line separator; a remote file has none.
                  trackInfoShoutcast = !info.source.isLive() ? "" : (result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline
                        + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline
                        + getString(R.string.metadata_peak_listeners, result.peakListeners) + newline
                        + getString(R.string.metadata_max_listeners, result.maxListeners) + newline
                        + getString(R.string.metadata_bitrate, result.bitrate);
               } else {
                  trackInfoTitle = info.title;
                  trackInfoShoutcast = "";
               }

               // An empty result still supplies its own artist, album and year here. The
               // description always comes from the playlist item.
               trackInfoArtist = result != null ? result.artist : "";
               trackInfoAlbum = result != null ? result.album : "";
               trackInfoYear = result != null ? result.year : "";
               trackInfoDescription = info.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);
               isNewHtml(info.uri);
            }
         });
      }
   }

   /**
    * Reads the saved shuffle mode, with SEQUENTIAL as the default. valueOf throws if the stored
    * string is not a constant name. The fallback chain below applies only when no preferences
    * object is returned: the local playlist first, then the service, then SEQUENTIAL.
    */
   private Playlist.ShuffleMode loadShuffleMode() {
      Playlist.ShuffleMode shuffleMode = null;
      SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app715704.AudioActivity", Context.MODE_PRIVATE);
      if (prefs != null) {
         String shuffleString = prefs.getString(
               "PLAYLIST_MODE",
               Playlist.ShuffleMode.SEQUENTIAL.name()
         );
         shuffleMode = Playlist.ShuffleMode.valueOf(shuffleString);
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
    * Works like loadShuffleMode for the repeat mode, with OFF as the default. It has the same
    * valueOf rule and the same order of fallbacks when no preferences object comes back.
    */
   private Playlist.RepeatMode loadRepeatMode() {
      Playlist.RepeatMode repeatMode = null;
      SharedPreferences prefs = getSharedPreferences(
            "com.mivorio.dev674155.app715704.AudioActivity", Context.MODE_PRIVATE
      );
      if (prefs != null) {
         repeatMode = Playlist.RepeatMode.valueOf(
               prefs.getString(
                     "REPEAT_MODE",
                     Playlist.RepeatMode.OFF.name()
               )
         );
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
    * Applies the mode to the local playlist and shuffles it when the mode is SHUFFLE. It then
    * applies the mode to the service's playlist, updates the indicator, saves the mode with a
    * synchronous commit, and toasts only a non-empty message. The options menu passes null, so it
    * shows no toast.
    */
   private void setShuffleMode(
         final Playlist.ShuffleMode mode, final String msg) {
      if (playlist != null) {
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }

      Playlist tmp = (audioService != null) ? audioService.getPlaylist() : null;
      if (tmp != null) {
         tmp.shuffleMode = mode;
         // The service list is shuffled only when its order differs from the local one, or when
         // there is no local list. When both fields refer to the same object, that object was
         // already shuffled above and is not shuffled twice.
         if (
               (mode == Playlist.ShuffleMode.SHUFFLE)
               &&
               (
                     (playlist != null) ? (! tmp.hasSameOrder(playlist)) : true
               )
         ) {
            tmp.shuffle();
         }
      }

      updateShuffleIndicator(mode);
      SharedPreferences prefs = getSharedPreferences(
            "com.mivorio.dev674155.app715704.AudioActivity", Context.MODE_PRIVATE
      );

      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(
                  "PLAYLIST_MODE", mode.name()
            );
            editor.commit();
         }
      }

      if (msg != null && msg.length() > 0) {
         this.showToast(msg);
      }
   }
   /**
    * SHUFFLE only tints the button with the accent color and keeps its current drawable. Every
    * other mode restores the shuffle icon and uses the inactive tint.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
      ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if (button != null) {
         switch (mode) {
         case SHUFFLE:
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            break;
         case SEQUENTIAL:
            button.setImageDrawable(
               this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
            );

            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            button.setImageDrawable(
               this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
            );

            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
         }
      }

   }

   /**
    * ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS end with the accent tint;
    * OFF and any other mode use the plain repeat icon with the inactive tint.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode) {
      ImageView button = (ImageView)this.findViewById(R.id.indicator_repeat);
      if (button != null) {
         switch (mode) {
         case OFF:
            button.setImageDrawable(
               this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
            );

            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
         case ONE_TRACK:
            button.setImageDrawable(
               this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
            );

            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            break;
         case ALL_TRACKS:
            button.setImageDrawable(
               this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
            );

            button.setColorFilter(
               ThemeUtils.resolveColor(this, R.attr.colorPrimary)
            );

            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            button.setImageDrawable(
               this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
            );

            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
         }
      }

   }

   /**
    * Pushes the mode to the service and the local playlist, refreshes the indicator and saves it
    * to preferences. The repeat button in onClick cycles OFF, ONE_TRACK, ALL_TRACKS and back to
    * OFF through this method.
    */
   private void setRepeatMode(
         final Playlist.RepeatMode mode, final String msg) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }

      if (playlist != null) {
         playlist.repeatMode = mode;
      }

      updateRepeatIndicator(mode);
      SharedPreferences prefs = getSharedPreferences(
            "com.mivorio.dev674155.app715704.AudioActivity", Context.MODE_PRIVATE
      );

      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(
                  "REPEAT_MODE", mode.name()
            );
            editor.commit();
         }
      }

      if (msg != null && msg.length() > 0) {
         this.showToast(msg);
      }
   }

   private void updatePlayPauseButtons(boolean isPlaying) {
      // Pause shows only when the service is playing this activity's playlist. While another
      // playlist plays, the play button stays visible. Exactly one of the two buttons is visible
      // after each call.
      boolean playing = (isPlaying) && (this.isServiceOnPlaylist());
      if (playButton == null) {
         playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if (playButton != null) {
         if (playing) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if (pauseButton != null) {
         if (playing) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }

   }

   /**
    * False for a null uri or one equal to lastBadHtml; true for anything else.
    */
   private boolean isNewHtml(String html) {
      return html != null && ! html.equals(lastBadHtml);
   }

   /**
    * The gate for most UI updates driven by the service. It is false while the service is unbound,
    * when no playlist is loaded, or when the service plays a different list.
    */
   private boolean isServiceOnPlaylist() {
      return audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   private void setTotalTime(String time) {
      if (totalTimeView == null) {
         totalTimeView = (TextView)findViewById(R.id.time_total);
      }

      if (totalTimeView != null) {
         totalTimeView.setText(time);
      }

   }

   /**
    * One Toast is created lazily and reused, so a quick second message replaces the text instead
    * of queueing another toast. Null or empty messages show nothing.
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

   private boolean canWriteSettings() {
      // From API 23 changing system settings needs the user's grant in Settings; below that it is
      // always allowed.
      return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
   }

   /**
    * Stores the pending action and asks the user to open the system write-settings screen for this
    * package. The answer arrives in onActivityResult under REQUEST_CODE_MANAGE_WRITE_SETTINGS,
    * which moves on to the storage permission step. Cancel or the negative button drops the
    * pending action.
    */
   private void requestWriteSettingsPermission(final int actionId, final int itemId) {
      this.pendingType = actionId;
      this.pendingItemId = itemId;
      this.showConfirmDialog(
            this.getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
               public final void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                  case -1:
                     Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     intent.setData(Uri.parse("package:com.mivorio.dev674155.app715704"));
                     Audio233762.this.startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
                     break;
                  case -2:
                     pendingType = -1;
                     pendingItemId = -1;
                     break;
                  default:
                     pendingType = -1;
                     pendingItemId = -1;
                     break;
                  }

               }
            }, new DialogInterface.OnCancelListener() {
               public final void onCancel(DialogInterface dialog) {
                  pendingType = -1;
                  pendingItemId = -1;
               }
            }
      );
   }

   // Moves the service onto the given playlist, keeping its current track where the playlists match.
   private void syncServicePlaylist(Playlist loaded) {
      if (audioService != null && loaded != null) {
         Playlist currentPlaylist = audioService.getPlaylist();
         if (currentPlaylist != null) {
            // The index repair runs only when the service list differs from the playlist field.
            // From the receivers, that field already refers to loaded. A service list that also
            // differs from loaded is left untouched and keeps playing.
            if (! currentPlaylist.matches(playlist)) {
               if (! currentPlaylist.isSamePlaylist(loaded)) {
                  return;
               }

               // The stored index is trusted only while the loaded list holds the item the service
               // is playing at it. Otherwise the track is looked up in the loaded list, first by item,
               // then by url. With no current item the index stays -1, isValidIndex fails, and the
               // loaded list keeps its own index.
               int index = currentPlaylist.getCurrentIndex();
               // Example: the service plays item X at index 3, and the loaded list has X at index
               // 5. loaded.getItem(3) is not X, so indexOf returns 5 and loaded's current index
               // becomes 5.
               if (index == -1 || ! AudioItem.areSame(loaded.getItem(index), audioService.getCurrentItem())) {
                  AudioItem track = audioService.getCurrentItem();
                  if (track != null) {
                     index = loaded.indexOf(track);
                     if (index == -1) {
                        index = loaded.indexOfUri(track.uri);
                     }
                  } else {
                     index = -1;
                  }
               }

               if (loaded.isValidIndex(index)) {
                  loaded.setCurrentIndex(index);
               }
            }

            // Copies the service's state so the rows of the new list show the same playing, paused
            // or stopped state.
            loaded.playbackState = audioService.getPlaybackState();
         }

         // trackIndex is reset each time the service takes a new playlist, as at the other
         // setPlaylist calls.
         audioService.setPlaylist(loaded);
         audioService.trackIndex = 0;
      }
   }

   /**
    * newAccent -1 means take the accent from the text color of the toolbar theme. The inactive
    * color starts as the accent and becomes the theme's secondary text color when a theme exists.
    * The shuffle and repeat indicators always get the inactive tint here; the next
    * updateShuffleIndicator or updateRepeatIndicator call sets their mode colors.
    */
   private void applyColors(int newAccent) {
       if (newAccent == -1) {
           int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
           if (themeId != 0) {
               accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
           }
       } else {
           accentColor = newAccent;
       }

       inactiveColor = accentColor;
       int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
       if (themeId != 0) {
           inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
       }

       ImageView pause;
       ImageView play;
       TextView title;
       TextView current;
       ImageView prev;
       ImageView next;
       ImageView shuffle;
       ImageView repeat;

       play = (ImageView) this.findViewById(R.id.play);
       if (play != null) {
           play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
       }

       pause = (ImageView) this.findViewById(R.id.pause);
       if (pause != null) {
           pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
       }

       title = (TextView) this.findViewById(R.id.track_title);
       if (title != null) {
           title.setTextColor(accentColor);
       }

       current = (TextView) this.findViewById(R.id.time_current);
       if (current != null) {
           current.setTextColor(accentColor);
       }

       prev = (ImageView) this.findViewById(R.id.prev);
       if (prev != null) {
           prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
       }

       next = (ImageView) this.findViewById(R.id.next);
       if (next != null) {
           next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
       }

       shuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
       if (shuffle != null) {
           shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
       }

       repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
       if (repeat != null) {
           repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
       }

       current = (TextView) this.findViewById(R.id.time_total);
       if (current != null) {
           current.setTextColor(accentColor);
       }
   }
   /**
    * Checks, in order, that external storage is mounted, that a playlist is loaded, that the index
    * is valid, that the item is not a live stream, and that a ringtone is not being set on a
    * device without a phone. Only when every check passes does SetRingtoneService get the item,
    * the playlist folder and the sound type; each failed check shows its own long toast.
    */
   private void setAsSound(int which, final int soundType) {
      boolean storageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
      if (storageMounted) {
         if (playlist != null) {
            AudioItem item = playlist.isValidIndex(which) ? playlist.getItem(which) : null;
            if (item != null) {
               if (item.source.isLive()) {
                  Toast.makeText(
                        this,
                        this.getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                        Toast.LENGTH_LONG
                  ).show();
               } else if ((! isPhoneDevice()) && soundType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(
                        this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG
                  ).show();
               } else {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  intent.putExtra("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_TYPE", soundType);
                  this.startService(intent);
               }
            } else {
               Toast.makeText(
                     this,
                     R.string.error_could_not_get_selected_item,
                     Toast.LENGTH_LONG
               ).show();
            }
         } else {
            Toast.makeText(
                  this,
                  R.string.error_no_playlist,
                  Toast.LENGTH_LONG
            ).show();
         }
      } else {
         Toast.makeText(
               this,
               this.getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
               Toast.LENGTH_LONG
         ).show();
      }
   }

   private void setCurrentTime(String time) {
      if (currentTimeView == null) {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(time);
      }
   }

   /**
    * Marks the row as current, hands the whole playlist to the service and sends the play intent
    * with the row index. titleView is set to null so that updateSeekBar takes the title from the
    * service again. recyclerView must already exist, so this works only after onCreate.
    */
   private void playTrack(int which) {
      if (playlist != null) {
         playlist.setCurrentIndex(which);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(which) : null;
      if (item != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.trackIndex = 0;
         audioService.setAutoPlay(false);
         Intent intent = new Intent(
               audioService.getPlayAction(), null,
               this, audioService.getClass()
         );

         intent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX", which);
         this.startService(intent);
         titleView = null;
         // Without a bound service the same play intent is used to bind, and onServiceConnected
         // later updates the seek bar; a bound service updates it now.
         if (! serviceBound) {
            serviceBinding = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
         } else {
            updateSeekBar();
         }
      }
   }

   /**
    * Records the text in statusText before showing it, so the saved state and the no_track checks
    * see the same value.
    */
   private void setTrackTitle(String title) {
      statusText = title;
      if (titleView == null) {
         titleView = (TextView)findViewById(R.id.track_title);
      }
      if (titleView != null) {
         titleView.setText(title);
      }
   }

   private void showConfirmDialog(
         String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      // One listener handles both buttons and tells them apart by the which value.
      new android.support.v7.app.AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, listener)
         .setNegativeButton(android.R.string.cancel, listener)
         .setOnCancelListener(cancelListener)
         .create()
         .show();
   }

   /**
    * Publishes an empty playlist template, with the storage key, the current modes and this class
    * name, through the manager's static slot. It then asks the manager to expand the resource
    * arrays and save the result. The refresh progress stays up until PLAYLIST_EXPANDED or an
    * ERROR_EXPANDING status hides it.
    */
   private void expandPlaylist() {
      Intent intent = new Intent(
            "com.mivorio.dev674155.app715704.Audio233762.PlaylistManager.action.EXPAND",
            null, this.getApplicationContext(), Audio233762_PlaylistManager.class
      );

      Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
      pb.storageKey = "Audio233762/playlist_715704_674155_233762";
      pb.expandMode = Playlist.ExpandMode.AUTOMATIC;
      pb.shuffleMode = this.loadShuffleMode();
      pb.repeatMode = this.loadRepeatMode();
      pb.ownerClassName = getClass().getName();
      Audio233762_PlaylistManager.setCurrentPlaylist(pb.build());
      intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID", R.array.Audio233762_track_files);
      intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio233762_track_titles);
      intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio233762_track_descriptions);
      intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio233762_track_types);
      intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233762_playlist.json");
      intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      this.showRefreshIcon();
   }

   private void refreshList() {
      if (recyclerView != null) {
         // The first call creates the adapter; later calls only swap the playlist into it, so the
         // listeners stay the same.
         if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                  new PlaylistAdapter(
                        this, this, this,
                        playlist,
                        R.layout.audio_list_row_audio233762
                  )
            );
         } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
               adapter.setPlaylist(playlist);
            }
         }

         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            // Scrolls to the row stored by saveListPosition, or to row 0 when none is stored.
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
               layoutManager.scrollToPosition(position);
            }
         }

         // A pending reload starts track 0 only when the service is stopped, or when it is paused
         // on a different playlist. A paused service on this playlist keeps its place. The request
         // is cleared either way.
         if (reloadPending && playlist != null && audioService != null) {
            boolean currentList = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean playing = audioService.isStopped() || (
                  audioService.isPaused() && (! currentList)
            );

            if (playing) {
               int currentIndex = 0;
               playTrack(currentIndex);
            }

            reloadPending = false;
         }
      }

   }

   private void saveListPosition() {
      if (layoutManager != null) {
         // Stores the first fully visible row, with -1 (no such row) stored as 0. It also stores
         // the playlist's playback state name, which requires a non-null playbackState, and its
         // current index.
         int position = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (position == -1) {
            position = 0;
         }

         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", position);
               if (playlist != null) {
                  editor.putString("playerState", playlist.playbackState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }

      }
   }

   private boolean isPhoneDevice() {
      TelephonyManager manager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
      // Only a device whose phone type is PHONE_TYPE_NONE counts as not a phone; a missing
      // TelephonyManager counts as a phone.
      return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * The playlist is put in the manager's static slot before the SAVE intent, because the intent
    * carries only the file name.
    */
   private void savePlaylist() {
      Intent intent = new Intent(
            "com.mivorio.dev674155.app715704.Audio233762.PlaylistManager.action.SAVE",
            null, this, Audio233762_PlaylistManager.class
      );

      intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", "Audio233762_playlist.json");
      Audio233762_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Expands the refresh item's action view to show progress. When the menu is not built yet,
    * progressShowing keeps the request for onCreateOptionsMenu.
    */
   private void showRefreshIcon() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         progressShowing = false;
      } else {
         progressShowing = true;
      }

   }

   /**
    * Collapses the action view when it exists and always drops any request still waiting.
    */
   private void hideRefreshIcon() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }

      progressShowing = false;
   }

   /**
    * Looks the bar up again on every call. It is enabled only when the service plays this
    * playlist, and only then does it get duration, position, the total time and, when titleView is
    * unset, the title. While playing it starts the once-a-second updater.
    */
   private void updateSeekBar() {
      seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if (seekBar != null) {
         if (audioService != null && isServiceOnPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
               seekBar.setMax(audioService.getDuration());
               if (titleView == null) {
                  this.setTrackTitle(audioService.getNowPlayingText());
               }

               int position = audioService.getPosition();
               if (position != -1) {
                  seekBar.setProgress(position);
                  this.setCurrentTime(TimeFormatter.format(position));
               } else {
                  seekBar.setProgress(0);
                  this.setCurrentTime("0:00");
               }

               int duration = audioService.getDuration();
               if (duration != -1) {
                  this.setTotalTime(TimeFormatter.format(duration));
               } else {
                  this.setTotalTime("0:00");
               }

               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            } else {
               seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               // Only user drags seek, and only when the service still plays this playlist.
               // Progress set by the updater arrives with fromUser false and is ignored.
               public final void onProgressChanged(SeekBar seekBarArg, int progress, boolean fromUser) {
                  if (fromUser && audioService != null) {
                     if (isServiceOnPlaylist()) {
                        audioService.seekTo(progress);
                     }

                     setCurrentTime(TimeFormatter.format(progress));
                  }

               }
               public final void onStartTrackingTouch(SeekBar seekBarArg) {
               } public final void onStopTrackingTouch(SeekBar seekBarArg) {
               }
            });
            this.updatePlayPauseButtons(audioService.isPlaying());
         } else {
            seekBar.setEnabled(false);
         }
      }

   }

   @Override
   protected void setContentView() {
       setContentView(R.layout.audio_main);
   }
   @Override
   protected String getActivityTitleForAnalytics() {
       return this.getString(R.string.Audio233762_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
       return "Audio";
   }

   @Override
   protected boolean isDetailActivity() {
       return false;
   }

   @Override
   protected boolean isParentReachable() {
       // Asks the shared static ParentChecker, passing "material", whether the parent screen can
       // be reached.
       return sMivorioHelper.isReachable(this, "material");
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
       return false;
   }

   @Override
   protected boolean isToolbarEnabled() {
       return true;
   }

   @Override
   public String[] getParentClassNamesArray() {
       // The parent screens come from the activity_000_classes string array resource.
       return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
       if (requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS) {
           if (canWriteSettings()) {
               if (pendingType != -1 && pendingItemId != -1) {
                   requestStoragePermission(pendingType, pendingItemId);
               }
           } else {
               pendingType = -1;
               pendingItemId = -1;
           }
       }

       super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
       super.onBackPressed();
   }

   @Override
   protected void onRestoreInstanceState(Bundle inState) {
       super.onRestoreInstanceState(inState);
   }

   @Override
   protected void onToolbarSwatchReady(int colorPrimary, int colorSecondary) {
       // A primary color of -1 leaves the controls background as it is. The secondary color goes
       // to applyColors, where -1 means use the theme's color.
       if (colorPrimary != -1) {
           toolbarColor = colorPrimary;
           LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
           if (linearLayout != null) {
               linearLayout.setBackgroundColor(toolbarColor);
           }
       }

       applyColors(colorSecondary);
   }
   public class SetRingtoneReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (! "com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.mivorio.dev674155.app715704.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Handles the replies of the playlist manager. LOADED and EXPANDED adopt the manager's playlist
    * with the stored modes. NOT_LOADED starts an expansion. An ERROR with status ERROR_EXPANDING
    * hides the refresh progress. SAVED and any other action do nothing.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.mivorio.dev674155.app715704.Audio233762.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Taken before the playlist field is replaced. It is true when the service has no
            // playlist or holds the activity's previous one, and only then is the new list handed
            // to it again below.
            boolean currentList = audioService != null && (
               audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)
            );

            Playlist.RepeatMode repeat = loadRepeatMode();
            Playlist.ShuffleMode shuffle = loadShuffleMode();

            final Playlist loaded = Audio233762_PlaylistManager.getCurrentPlaylist();
            if (loaded != null) {
               playlist = loaded;
               // The stored modes override whatever modes the loaded file carried.
               playlist.repeatMode = repeat;
               playlist.shuffleMode = shuffle;
               syncServicePlaylist(playlist);
               refreshList();
               updateShuffleIndicator(loadShuffleMode());
               updateRepeatIndicator(loadRepeatMode());
               // The adopted list is saved back at once. The EXPANDED branch skips this step
               // because expandPlaylist already asks the manager to save after expanding.
               savePlaylist();
               if (currentList) {
                  audioService.setPlaylist(playlist);
                  audioService.trackIndex = 0;
               }

               updateSeekBar();
               if (audioService != null && isServiceOnPlaylist()
                     && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
                  blinkTimer.start();
               }
            }
         } else if ("com.mivorio.dev674155.app715704.Audio233762.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved playlist could be loaded, so the resource arrays are expanded instead.
            expandPlaylist();
         } else if ("com.mivorio.dev674155.app715704.Audio233762.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean currentList = audioService != null && (
               audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)
            );
            Playlist.RepeatMode repeat = loadRepeatMode();
            Playlist.ShuffleMode shuffle = loadShuffleMode();
            final Playlist loaded = Audio233762_PlaylistManager.getCurrentPlaylist();
            if (loaded != null) {
               playlist = loaded;
               playlist.repeatMode = repeat;
               playlist.shuffleMode = shuffle;
               syncServicePlaylist(playlist);
               refreshList();
               updateShuffleIndicator(loadShuffleMode());
               updateRepeatIndicator(loadRepeatMode());
               if (currentList) {
                  audioService.setPlaylist(playlist);
                  audioService.trackIndex = 0;
               }
            }

            // The refresh progress is hidden even when the manager returned no playlist.
            hideRefreshIcon();
         } else if (! "com.mivorio.dev674155.app715704.Audio233762.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
               && "com.mivorio.dev674155.app715704.Audio233762.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The STATUS extra must name a PlaylistStatus constant or valueOf throws; a missing
            // extra is ignored.
            String extraStr = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS");
            if (extraStr != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(extraStr);
               switch (status) {
               case ERROR_EXPANDING:
                  hideRefreshIcon();
                  break;
               default:
                  break;
               }
            }
         }

      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Updates the controls from the service's broadcasts, but only while the service plays this
    * activity's playlist; all other broadcasts are dropped. After every state change the adapter
    * is refreshed so the rows show the new state.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         int type;
         if (isServiceOnPlaylist()) {
            if ("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED".equals(action)) {
               String extraStr = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.STATE");
               type = intent.getIntExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
               // The STATE extra must be present and name a PlaybackState, or valueOf throws.
               AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extraStr);
               switch (state) {
               // While preparing, the pause button already shows, the blink stops with the time
               // visible, and the bar and label reset to zero.
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }

                  updatePlayPauseButtons(true);
                  if (blinkTimer != null && currentTimeView != null) {
                     blinkTimer.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }

                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }

                  setCurrentTime("0:00");
                  break;
               case Playing:
                  // updateSeekBar reads the duration and restarts the once-a-second updater, which
                  // had stopped rescheduling while not playing.
                  updateSeekBar();
                  updatePlayPauseButtons(true);
                  if (blinkTimer != null && currentTimeView != null) {
                     blinkTimer.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  break;
               case Paused:
                  updatePlayPauseButtons(false);
                  if (blinkTimer != null) {
                     blinkTimer.start();
                  }
                  break;
               case Stopped:
                  if (seekBar == null) {
                     seekBar = (SeekBar)findViewById(R.id.seekbar);
                  }

                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }

                  setCurrentTime("0:00");
                  updatePlayPauseButtons(false);
                  if (blinkTimer != null && currentTimeView != null) {
                     blinkTimer.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }

                  // A stopped player blanks the title unless the title already shows the no_track
                  // text.
                  if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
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
               // Uses only a seek bar already cached by updateSeekBar; without one the position is
               // ignored.
               if (seekBar != null) {
                  type = intent.getIntExtra("com.mivorio.dev674155.app715704.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(type);
                  setCurrentTime(TimeFormatter.format(type));
               }
            } else if ("com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               String extraStr = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.NOW_PLAYING_TEXT");
               // Empty text becomes no_track. Non-empty text is blanked when the service is
               // stopped and the title is not no_track, so a stopped player shows "" and not the
               // last song.
               if (extraStr != null && extraStr.length() != 0) {
                  if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && ! statusText.equals(getString(R.string.no_track))) {
                     extraStr = "";
                  }
               } else {
                  extraStr = getString(R.string.no_track);
               }

               setTrackTitle(extraStr);
            } else if (! "com.mivorio.dev674155.app715704.broadcast.TRACK_CHANGED".equals(action)
                  && "com.mivorio.dev674155.app715704.broadcast.ERROR".equals(action)) {
               // Errors replace the title. TRACK_CHANGED passes the first test and is otherwise
               // ignored.
               String extraStr = intent.getStringExtra("com.mivorio.dev674155.app715704.extra.ERROR_MESSAGE");
               if (extraStr != null) {
                  setTrackTitle(extraStr);
               }
            }

         }
      }
   }

   @Override
   public void onTrackClick(int which) {
      // Negative positions, which adapters report for rows no longer bound, are ignored.
      if (which >= 0) {
         playTrack(which);
         getEventName();
         getActivityTitleForAnalytics();
      }
   }

   @Override
   public void onCreateTrackContextMenu(ContextMenu menu, int which) {
      // Every entry uses the row index as its item id, and onContextItemSelected reads it back
      // from getItemId. The group id picks the action. The ringtone entry also requires a phone
      // device.
      if (playlist != null && playlist.isValidIndex(which)) {
         AudioItem info = playlist.getItem(which);
         if (info != null) {
            menu.setHeaderTitle(info.title);
            menu.add(
                  MENU_GROUP_TRACK_INFO,
                  which, 0,
                  R.string.audio_context_menu_track_info
            );

         } else {
            menu.setHeaderTitle(
                  R.string.audio_context_menu_title
            );
         }

         if (ringtoneAllowed && isPhoneDevice()) {
            menu.add(
                  MENU_GROUP_RINGTONE,
                  which, 0,
                  R.string.audio_context_menu_ringtone
            );
         }

         if (notificationAllowed) {
            menu.add(
                  MENU_GROUP_NOTIFICATION,
                  which, 0,
                  R.string.audio_context_menu_notification_sound
            );
         }

         if (alarmAllowed) {
            menu.add(
                  MENU_GROUP_ALARM,
                  which, 0,
                  R.string.audio_context_menu_alarm_sound
            );

         }

         if (shareAllowed) {
            menu.add(
                  MENU_GROUP_SHARE,
                  which, 0,
                  R.string.audio_context_menu_share
            );
         }
      }

   }

   /**
    * Brings the cache service's records in line with the playlist on a background thread. It
    * returns whether anything changed, and onPostExecute then refreshes the rows. host must refer
    * to the activity before execute, because every step reads from it.
    */
   final class CacheCheckTask extends AsyncTask {
      Audio233762 host;

      protected final Object doInBackground(final Object[] params) {
         boolean changed;
         if (host.playlist != null && host.audioCacheService != null) {
            boolean autoDelete = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            if (host.audioService != null) {
               int count;
               boolean currentList = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
               // Items are compared with the service's current item only when it plays this
               // playlist; otherwise they are compared with AudioItem.empty().
               AudioItem currentTrack = currentList ? host.audioService.getCurrentItem() : AudioItem.empty();

               changed = false;
               count = host.playlist.size();

               for(int i = 0; i < count && ! isCancelled(); ++i) {
                  AudioItem item = host.playlist.getItem(i);
                  if (item != null) {
                     String uri = item.uri;
                     final boolean current = item.isSameTrack(currentTrack);
                     if (host.audioCacheService.contains(uri)) {
                        final CacheItem cacheItem = host.audioCacheService.getItem(uri);
                        boolean exists;
                        // A record marked cached is checked against its file only when autoDelete
                        // is on. With autoDelete off, exists stays false, so every cached record
                        // is reset to false.
                        if (cacheItem.cached && autoDelete) {
                           exists = (host.audioCacheService != null)
                              && (uri != null)
                              && (uri.length() > 0)
                              && (new File(host.audioCacheService.getValue(uri))).exists();
                        } else {
                           exists = false;
                        }

                        if (cacheItem.cached && (! exists)) {
                           host.audioCacheService.putBoolean(uri, false);
                           changed = true;
                        }

                        final CacheItem.CacheState cacheState = cacheItem.state;
                        // Queued items download when auto-download is on and the item is
                        // downloadable and not live. Items not in the current playlist or track
                        // that are left in PLAYING or STREAMING revert to STOPPED.
                        if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                           if (item.isDownloadable() && ! item.source.isLive()) {
                              host.audioCacheService.downloadAudio(item.uri, false, false);
                           }
                        } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                           if ((! currentList) || (! current)) {
                              host.audioCacheService.putItem(uri, CacheItem.CacheState.STOPPED);
                              changed = true;
                           }
                        }
                     }

                     // The track the service is on gets its state from the service: STREAMING or
                     // PLAYING while it plays, PAUSED while it is paused. A stopped service leaves
                     // the record as it is.
                     if (currentList && current) {
                        if (host.audioService.isPlaying()) {
                           if (host.audioService.isStreaming()) {
                              host.audioCacheService.putItem(uri, CacheItem.CacheState.STREAMING);
                              changed = true;
                           } else {
                              host.audioCacheService.putItem(uri, CacheItem.CacheState.PLAYING);
                              changed = true;
                           }
                        } else if (host.audioService.isPaused()) {
                           host.audioCacheService.putItem(uri, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            } else {
               // Without an audio service only the cached-file check runs.
               changed = false;
               int count = host.playlist.size();

               for(int i = 0; i < count && ! isCancelled(); ++i) {
                  AudioItem item = host.playlist.getItem(i);
                  if (item != null) {
                     String uri = item.uri;
                     if (host.audioCacheService.contains(uri) && host.audioCacheService.getItem(uri).cached) {
                        boolean exists = false;
                        if (autoDelete) {
                           exists = (host.audioCacheService != null)
                              && (uri != null)
                              && (uri.length() > 0)
                              && (new File(host.audioCacheService.getValue(uri))).exists();
                        }

                        if (! exists) {
                           host.audioCacheService.putBoolean(uri, false);
                           changed = true;
                        }
                     }
                  }
               }
            }
         } else {
            if (host.playlist != null) {
               AudioCacheService acs = host.audioCacheService;
            }

            changed = false;
         }

         return new Boolean(changed);
      }

      protected final void onCancelled() {
      }

      /**
       * Runs on the UI thread. Rows are redrawn only when the task was not cancelled, something
       * changed and the list view still exists.
       */
      protected final void onPostExecute(final Object result) {
         Boolean changed = (Boolean)result;
         if (! isCancelled() && changed && host.recyclerView != null) {
            RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }
   }
   @Override
   public void onClick(View v) {
      if (v != null) {
         int id = v.getId();
         if (id == R.id.play) {
            // Hands the playlist to the service and plays its current index, or 0 when there is no
            // playlist. PLAYER_TYPE is always 0 here.
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.trackIndex = 0;
               Intent intent = new Intent(
                     audioService.getPlayAction(), null,
                     this, audioService.getClass()
               );

               int index = playlist != null ? playlist.getCurrentIndex() : 0;
               intent.putExtra("com.mivorio.dev674155.app715704.extra.TRACK_INDEX", index);
               intent.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
               this.startService(intent);
               getEventName();
               getActivityTitleForAnalytics();
            }
         } else if (id == R.id.pause) {
            if (audioService != null) {
               Intent intent = new Intent(
                     audioService.getPauseAction(), null,
                     this, audioService.getClass()
               );

               this.startService(intent);
            }
         } else if (id == R.id.stop) {
            if (audioService != null) {
               Intent intent = new Intent(
                     audioService.getStopAction(), null,
                     this, audioService.getClass()
               );

               this.startService(intent);
            }
         } else if (id == R.id.prev) {
            // When the service plays this list, previous and next go to the service. Otherwise
            // only the local cursor moves and the rows redraw, and nothing starts playing.
            if (this.isServiceOnPlaylist()) {
               Intent intent = new Intent(
                     audioService.getPreviousAction(), null,
                     this, audioService.getClass()
               );

               this.startService(intent);
            } else if (playlist != null) {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(
                     this,
                     R.string.error_no_playlist,
                     Toast.LENGTH_LONG
               ).show();
            }
         } else if (id == R.id.next) {
            if (this.isServiceOnPlaylist()) {
               Intent intent = new Intent(
                     audioService.getNextAction(), null,
                     this, audioService.getClass()
               );

               this.startService(intent);
            } else if (playlist != null) {
               playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(
                     this,
                     R.string.error_no_playlist,
                     Toast.LENGTH_LONG
               ).show();
            }
         } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not on the local
            // playlist, and toasts the new state.
            Playlist.ShuffleMode shuffle = this.loadShuffleMode();
            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
               this.setShuffleMode(
                     Playlist.ShuffleMode.SHUFFLE,
                     this.getString(R.string.audio_shuffle_is_on)
               );
            } else {
               this.setShuffleMode(
                     Playlist.ShuffleMode.SEQUENTIAL,
                     this.getString(R.string.audio_shuffle_is_off)
               );
            }
         } else if (id == R.id.indicator_repeat) {

            Playlist.RepeatMode repeatMode = this.loadRepeatMode();
            switch (repeatMode) {
            case OFF:
               this.setRepeatMode(
                     Playlist.RepeatMode.ONE_TRACK,
                     this.getString(R.string.repeating_current_song)
               );
               break;
            case ONE_TRACK:
               this.setRepeatMode(
                     Playlist.RepeatMode.ALL_TRACKS,
                     this.getString(R.string.repeating_all_songs)
               );
               break;
            case ALL_TRACKS:
               this.setRepeatMode(
                     Playlist.RepeatMode.OFF,
                     this.getString(R.string.repeat_is_off)
               );
               break;
            default:
               break;
            }
         }
      }
   }

   /**
    * The item id is the row index set in onCreateTrackContextMenu, and -1 goes to the superclass.
    * The group id picks the action. Groups not handled below go to the superclass; the others
    * report the event as handled even when they do nothing.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      boolean handled = true;

      int which = item.getItemId();
      if (which == -1) {
         handled = super.onContextItemSelected(item);
      } else {
         switch (item.getGroupId()) {
         // The three sound entries first need the write-settings grant and then the storage
         // permission. Each step stores the action and row in pendingType and pendingItemId.
         case MENU_GROUP_RINGTONE:
            if (ringtoneAllowed) {
               if (this.canWriteSettings()) {
                  this.requestStoragePermission(REQUEST_SET_RINGTONE, which);
               } else {
                  this.requestWriteSettingsPermission(REQUEST_SET_RINGTONE, which);
               }
            }
            break;
         case MENU_GROUP_NOTIFICATION:
            if (notificationAllowed) {
               if (this.canWriteSettings()) {
                  this.requestStoragePermission(REQUEST_SET_NOTIFICATION, which);
               } else {
                  this.requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, which);
               }
            }
            break;
         case MENU_GROUP_ALARM:
            if (alarmAllowed) {
               if (this.canWriteSettings()) {
                  this.requestStoragePermission(REQUEST_SET_ALARM, which);
               } else {
                  this.requestWriteSettingsPermission(REQUEST_SET_ALARM, which);
               }
            }
            break;
         case MENU_GROUP_SHARE:
            if (shareAllowed) {
               Intent intent = null;
               if (playlist != null) {
                  AudioItem info = playlist.getItem(which);
                  if (info != null) {
                     String trackInfo = buildTrackLabel(info);
                     // Without a usable label the share text falls back to listening_to formatted
                     // with the app label, so the text is never empty.
                     if (trackInfo.length() == 0) {
                        trackInfo = getString(
                              R.string.listening_to,
                              AppLabel.get(
                                    this, fallbackId
                              )
                        );
                     }

                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                  } else {
                     Toast.makeText(
                           this,
                           R.string.error_could_not_get_selected_item,
                           Toast.LENGTH_LONG
                     ).show();
                  }
               } else {
                  Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                  ).show();
               }

               if (intent != null) {
                  this.startActivity(intent);
               }
            }
            break;
         case MENU_GROUP_TRACK_INFO:
            if (playlist != null) {
               AudioItem info = playlist.getItem(which);
               if (info != null) {
                  info.source.isLive();
                  // Only the item is stored here. Showing the progress dialog calls
                  // onPrepareDialog, which starts the fetch for trackInfoItem.
                  trackInfoItem = info;
                  showDialog(DIALOG_GETTING_TRACK_INFO);
               }
            }
            break;
         case MENU_GROUP_DOWNLOAD_AND_PLAY:
            if (playlist != null) {
               AudioItem info = playlist.getItem(which);
               if (info != null && info.isDownloadable() && ! info.source.isLive()) {
                   // With the cache service bound, it is called directly, with autoplay as the
                   // last argument. Otherwise a DOWNLOAD intent with AUTOPLAY true starts the
                   // service.
                   if (audioCacheService != null) {
                       audioCacheService.downloadAudio(info.uri, false, true);
                   } else {
                       Intent intent = new Intent(
                             "com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD",
                             null, this.getApplicationContext(), AudioCacheService.class
                       );

                       intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", info.uri);
                       intent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", true);
                       this.startService(intent);
                   }

                   getEventName();
                   getActivityTitleForAnalytics();
               }
            }
            break;
         case MENU_GROUP_DOWNLOAD:
            if (playlist != null) {
               AudioItem info = playlist.getItem(which);
               if (info != null && info.isDownloadable() && ! info.source.isLive()) {
                   // The break leaves the whole switch after a direct call, so the intent below is
                   // sent only when the cache service is not bound.
                   if (audioCacheService != null) {
                       audioCacheService.downloadAudio(info.uri, false, false);
                       break;
                   }

                   Intent intent = new Intent(
                         "com.mivorio.dev674155.app715704.AudioCache.action.DOWNLOAD",
                         null, this.getApplicationContext(), AudioCacheService.class
                   );

                   intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", info.uri);
                   intent.putExtra("com.mivorio.dev674155.app715704.extra.AUTOPLAY", false);
                   this.startService(intent);
               }
            }
            break;
         case 13:
            // Cancels the download for the row's uri; it needs both a playlist and a bound cache
            // service.
            if (playlist != null && audioCacheService != null) {
               AudioItem info = playlist.getItem(which);
               if (info != null) {
                  audioCacheService.cancelDownload(info.uri);
               }
            }
            break;
         case 14:
            playTrack(which);
            getEventName();
            getActivityTitleForAnalytics();
            break;
         case 15:
            playTrack(which);
            getEventName();
            getActivityTitleForAnalytics();
            break;
         case MENU_GROUP_PAUSE:
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing; any other row is ignored.
            if (audioService != null && playlist != null
                  && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
               audioService.trackIndex = 0;
               audioService.setAutoPlay(false);
               Intent intent = new Intent(
                     audioService.getPauseAction(), null,
                     this, audioService.getClass()
               );
               startService(intent);
            }
            break;
         case MENU_GROUP_STOP:
            if (audioService != null && playlist != null
                  && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
               audioService.trackIndex = 0;
               audioService.setAutoPlay(false);
               Intent intent = new Intent(
                     audioService.getStopAction(), null,
                     this, audioService.getClass()
               );
               startService(intent);
            }
            break;
         case MENU_GROUP_RESTART:
            if (audioService != null && playlist != null) {
               boolean updated = false;
               // For the current track the service seeks to 0, and the cache stores 0 for the uri
               // when the cache service is bound. For any other row only the cache value is reset,
               // which also requires the cache service. The rows redraw only when something was
               // updated.
               if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
                  audioService.trackIndex = 0;
                  audioService.setAutoPlay(false);
                  audioService.seekTo(0);
                  if (audioCacheService != null) {
                     audioCacheService.putInt(playlist.getUri(which), 0);
                  }

                  updated = true;
               } else if (audioCacheService != null) {
                  audioCacheService.putInt(playlist.getUri(which), 0);
                  updated = true;
               }

               if (updated) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         case MENU_GROUP_DELETE:
            if (playlist != null) {
               AudioItem info = playlist.getItem(which);
               if (info != null) {
                   // With the cache service bound, it deletes directly, and the break skips the
                   // DELETE intent meant for the unbound case.
                   if (audioCacheService != null) {
                       audioCacheService.deleteAudio(info.uri);
                       break;
                   }

                   Intent intent = new Intent(
                         "com.mivorio.dev674155.app715704.AudioCache.action.DELETE",
                         null, this.getApplicationContext(), AudioCacheService.class
                   );

                   intent.putExtra("com.mivorio.dev674155.app715704.extra.FROM_URI", info.uri);
                   this.startService(intent);
               }
            }
            break;
         default:
            handled = super.onContextItemSelected(item);
         }
      }

      return handled;
   }

   /**
    * Inflates the music controls and wires the buttons and the list. It then restores the saved
    * dialog and refresh state and gets a playlist: from the manager when the arrays need
    * expansion, or built directly. Last it sets the music volume stream, attaches the banner,
    * reads the rotation and applies the theme colors.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setToolbarTitle(R.string.Audio233762_activity_title);

      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         // NO_ID keeps the id that the inflated root has in its own layout file.
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();
         if (inflated == null) {
            stub.setVisibility(View.GONE);
         }
      }
      if (playButton == null) {
         playButton = (ImageButton)this.findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }

      ImageButton prev = (ImageButton)this.findViewById(R.id.prev);
      if (prev != null) {
         prev.setOnClickListener(this);
      }

      ImageButton next = (ImageButton)this.findViewById(R.id.next);
      if (next != null) {
         next.setOnClickListener(this);
      }

      ImageButton shuffle = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if (shuffle != null) {
         shuffle.setOnClickListener(this);
      }

      ImageButton repeat = (ImageButton)this.findViewById(R.id.indicator_repeat);
      if (repeat != null) {
         repeat.setOnClickListener(this);
      }

      recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      boolean restoring = false;
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
         lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
         trackInfoItem = (AudioItem)savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
         // Restoring is true when a fetch was in progress or the info dialog was open.
         restoring = (trackInfoItem != null) ? true : showingTrackInfo;
         trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
         trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
         trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
         trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
         trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
         trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
         trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
         statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
         if (statusText != null) {
            setTrackTitle(statusText);
         }

         progressShowing = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
         refreshNeeded = savedInstanceState.getBoolean(KEY_WANT_REFRESH_ACTION);
         playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
      }

      reloadPending = false;
      // The manager is started only when no load is already running. After recreation during a
      // load, the running load's broadcast delivers the playlist instead.
      if (! Audio233762_PlaylistManager.isLoading(this)) {
         playlistExpandable = Playlist.isExpandable(
            this, R.array.Audio233762_track_types, R.array.Audio233762_track_files
         );

         if (playlistExpandable) {
            refreshNeeded = true;
            // Normally a saved playlist up to a day old is accepted; while track info state is
            // being restored, 0 is passed instead.
            long maxAge = !showingTrackInfo && !restoring ? DateUtils.DAY_IN_MILLIS : 0L;
            loadPlaylist(maxAge);
         } else {
            Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
            pb.storageKey = "Audio233762/playlist_715704_674155_233762";
            pb = pb.withResources(
                  this,
                  R.array.Audio233762_track_files,
                  R.array.Audio233762_track_titles,
                  R.array.Audio233762_track_descriptions,
                  R.array.Audio233762_track_types
            );

            pb.expandMode = Playlist.ExpandMode.AUTOMATIC;
            pb.shuffleMode = loadShuffleMode();
            pb.repeatMode = loadRepeatMode();
            pb.ownerClassName = getClass().getName();
            playlist = pb.build();
            refreshList();
         }
      } else {
         // The flags are derived again only on a fresh start; after recreation they came from the
         // saved state above.
         if (savedInstanceState == null) {
            boolean expandable = Playlist.isExpandable(
               this, R.array.Audio233762_track_types, R.array.Audio233762_track_files
            );
            playlistExpandable = expandable;
            refreshNeeded = expandable;
         }

         if (Audio233762_PlaylistManager.isExpanding(this)) {
            showRefreshIcon();
         }
      }

      // Hardware volume keys adjust the music stream while this screen is in front.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      LinearLayout ad = (LinearLayout)this.findViewById(R.id.contentAdLayout);

      AdManager.attachBanner(this, ad);
      WindowManager manager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
      Display display = manager.getDefaultDisplay();
      if (display != null) {
         rotation = display.getRotation();
      }

      applyColors(-1);
   }

   @Override
   protected Dialog onCreateDialog(int which) {
      Dialog dialog;
      switch (which) {
      case DIALOG_TRACK_INFO:
         LayoutInflater inflater = LayoutInflater.from(this);
         trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
         dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok,
               new DialogInterface.OnClickListener() {
                  public final void onClick(DialogInterface di, int button) {
                     showingTrackInfo = false;
                  }
               }
            )
            .setOnCancelListener(
               new DialogInterface.OnCancelListener() {
                  public final void onCancel(DialogInterface di) {
                     showingTrackInfo = false;
                  }
               }
            )
            .create();
         break;
      case DIALOG_GETTING_TRACK_INFO:
         ProgressDialog pd = new ProgressDialog(this);
         dialog = pd;
         pd.setMessage(getString(R.string.getting_track_info));
         pd.setIndeterminate(true);
         pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface di) {
               if (trackInfoTask != null) {
                  trackInfoTask.cancel(true);
                  trackInfoTask = null;
                  trackInfoItem = null;
                  removeDialog(DIALOG_GETTING_TRACK_INFO);
               }

            }
         });
         break;
      default:
         dialog = super.onCreateDialog(which);
      }

      return dialog;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      MenuItem item;
      // The share item is either always shown as an action with its icon, or removed from the
      // menu.
      if (shareVisible) {
         item = menu.findItem(R.id.share);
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

      // The refresh item stays only when refreshNeeded is set, and any progress requested earlier
      // is shown now that the item exists.
      if (refreshNeeded) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (progressShowing) {
            showRefreshIcon();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      // The fetch is cancelled so its callbacks stop once the activity is destroyed.
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }

      trackInfoItem = null;
      audioService = null;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = true;
      switch (item.getItemId()) {
      case R.id.share:
         String trackInfo = "";
         // With a loaded track, the text is listening_to with the now-playing title, unless the
         // title is empty or no_track, and then the uri after a space when the item shows urls.
         // Without a service track, the playlist's current item goes through buildTrackLabel.
         if (audioService != null && audioService.hasTrack()) {
            String title = audioService.getNowPlayingText();
            boolean noTrack = title == null || title.length() <= 0 || title.equals(getString(R.string.no_track));
            if (! noTrack) {
               trackInfo = getString(R.string.listening_to, title);
            }

            AudioItem currentTrack = audioService.getCurrentItem();
            if (currentTrack != null && currentTrack.showsUrl()) {
               if (trackInfo.length() > 0) {
                  trackInfo = trackInfo + " ";
               }

               trackInfo = trackInfo + currentTrack.uri;
            }
         } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            trackInfo = buildTrackLabel(playlist.getCurrentItem());
         }

         // Without track text, the share falls back to listening_to formatted with
         // AppLabel.get for fallbackId.
         if (trackInfo.length() == 0) {
            trackInfo = getString(R.string.listening_to, AppLabel.get(this, fallbackId));
         }

         Intent intent = new Intent(Intent.ACTION_SEND);
         intent.setType("text/plain");
         intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
         this.startActivity(intent);
         break;
      case R.id.stop:
         if (audioService != null) {
            this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
         }
         break;
      case R.id.refresh:
         // The list position is saved before expansion, so refreshList scrolls back to it when the
         // expanded list arrives.
         saveListPosition();
         expandPlaylist();
         getEventName();
         getActivityTitleForAnalytics();
         break;
      case R.id.shuffle_mode_on:
         setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
         // The shuffle items report false, so super.onOptionsItemSelected also gets them.
         handled = false;
         break;
      case R.id.shuffle_mode_off:
         setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         handled = false;
         break;
      case R.id.repeat_mode_off:
         // The repeat items act only with a playlist loaded; otherwise they go to the superclass.
         if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.OFF, null);
         } else {
            handled = false;
         }
         break;
      case R.id.repeat_mode_single:
         if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
         } else {
            handled = false;
         }
         break;
      case R.id.repeat_mode_all:
         if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
         } else {
            handled = false;
         }
         break;
      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         break;
      default:
         handled = false;
      }

      return handled || super.onOptionsItemSelected(item);
   }

   @Override
   protected void onPause() {
      super.onPause();
      // Saving the list position here covers every way of leaving the screen.
      saveListPosition();
      retainingInstance = false;
   }

   /**
    * DIALOG_TRACK_INFO is filled from the stored strings, and each section shows only when its
    * text is non-empty. DIALOG_GETTING_TRACK_INFO starts a fetch for trackInfoItem each time the
    * dialog is prepared, and removes the dialog when there is no item.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if (id == DIALOG_TRACK_INFO) {
         if (showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
               if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                  titleText.setText(trackInfoTitle);
               } else {
                  titleText.setText(getString(R.string.track_has_no_title));
               }
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if (text != null) {
                  text.setText(trackInfoArtist);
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

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if (text != null) {
                  text.setText(trackInfoAlbum);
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

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if (text != null) {
                  text.setText(trackInfoYear);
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

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if (text != null) {
                  text.setText(trackInfoShoutcast);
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

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if (text != null) {
                  text.setText(trackInfoDescription);
                  text.setVisibility(View.VISIBLE);
                  final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     // The scroll is posted so that it runs after the new text has been laid out;
                     // an immediate scrollTo could be limited by the old content height.
                     scrollView.post(new Runnable() {
                        public final void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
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

               if (text != null) {
                  text.setVisibility(View.GONE);
               }
            }
         }
      } else if (id == DIALOG_GETTING_TRACK_INFO) {
         final AudioItem info = trackInfoItem;
         if (info != null) {
            // Live items are fetched only when their uri passes isNewHtml; a uri equal to
            // lastBadHtml shows the empty result at once.
            if (info.source.isLive()) {
               if (this.isNewHtml(info.uri)) {
                  trackInfoItem = info;
                  MetadataFetchTask task = new MetadataFetchTask(new Audio233762TrackLoadCallback(this, info));
                  trackInfoTask = task;
                  task.execute(new String[] { info.uri });
               } else {
                  showTrackInfo(info, TrackResult.empty());
               }
            } else {
               trackInfoItem = info;
               // Used by StreamInfoTask. A result goes to showTrackInfo. A failure only removes
               // the progress dialog on the handler, without showing a message.
               TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                  public final void onTrackInfo(TrackResult result) {
                     trackInfoTask = null;
                     trackInfoItem = null;
                     showTrackInfo(info, result);
                  }

                  public final void onTaskFailed(TrackResult result) {
                     trackInfoTask = null;
                     trackInfoItem = null;
                     if (handler != null) {
                        handler.post(new Runnable() {
                           public final void run() {
                              removeDialog(DIALOG_GETTING_TRACK_INFO);
                           }
                        });
                     }

                  }
               };
               // Asset items are opened from the app's assets. A playlist folder "music" and uri
               // "a.mp3" open "music/a.mp3". If opening fails, the task is dropped and a runnable
               // posted to the handler shows the info for the item.
               if (info.isAsset()) {
                  MetadataTask task = new MetadataTask(new Audio233762TrackInfoCallback(this, info));
                  trackInfoTask = task;
                  try {
                     String url = info.uri;
                     String folder = playlist != null ? playlist.folder : null;
                     if (folder != null && ! "".equals(folder)) {
                        url = folder + "/" + url;
                     }

                     AssetFileDescriptor afd = this.getAssets().openFd(url);
                     task.execute(new AssetFileDescriptor[] { afd });
                  } catch (IOException e) {
                     e.printStackTrace();
                     trackInfoTask = null;
                     trackInfoItem = null;
                     if (handler != null) {
                        handler.post(new Audio233762ShowTrackInfoRunnable(this, info));
                     }
                  }
               } else {
                  StreamInfoTask task = new StreamInfoTask(listener);
                  trackInfoTask = task;
                  task.execute(new String[] { info.uri });
               }
            }
         } else {
            if (handler != null) {
               handler.post(new Runnable() {
                  public final void run() {
                     removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               });
            }
         }
      }

   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // Checks the submenu entry that matches the stored shuffle mode: shuffle_mode_off for
      // SEQUENTIAL and shuffle_mode_on for any other mode.
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      if (item != null) {
         SubMenu subMenu = item.getSubMenu();
         if (subMenu != null) {
            Playlist.ShuffleMode shuffle = loadShuffleMode();
            int id = (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
               ? R.id.shuffle_mode_off
               : R.id.shuffle_mode_on;

            MenuItem subItem = subMenu.findItem(id);
            if (subItem != null) {
               subItem.setChecked(true);
            }
         }
      }

      item = menu.findItem(R.id.repeat_mode);
      if (item != null) {
         SubMenu subMenu = item.getSubMenu();
         if (subMenu != null) {
            Playlist.RepeatMode repeat = loadRepeatMode();

            int id;
            // Any mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
            switch (repeat) {
            case ONE_TRACK:
               id = R.id.repeat_mode_single;
               break;
            case ALL_TRACKS:
               id = R.id.repeat_mode_all;
               break;
            case OFF:
            default:
               id = R.id.repeat_mode_off;
            }

            MenuItem subItem = subMenu.findItem(id);
            if (subItem != null) {
               subItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * The request code is the action id passed in requestStoragePermission. A first result of 0
    * (PERMISSION_GRANTED) sets the sound for pendingItemId; a denial or an empty result does
    * nothing. The pending state is cleared afterwards in every case.
    */
   @Override
   public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
      switch (requestCode) {
      case REQUEST_SET_RINGTONE:
         if (grantResults.length > 0 && grantResults[0] == 0) {
            setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
         }
         break;
      case REQUEST_SET_NOTIFICATION:
         if (grantResults.length > 0 && grantResults[0] == 0) {
            setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
         }
         break;
      case REQUEST_SET_ALARM:
         if (grantResults.length > 0 && grantResults[0] == 0) {
            setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      this.pendingType = -1;
      this.pendingItemId = -1;
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // Only expandable playlists reload on restart. When the manager's status is EXPANDED the
      // playlist is expanded again; when it is SAVED it is loaded with the one-day age.
      if (playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus status = Audio233762_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(DateUtils.DAY_IN_MILLIS);
         }
      }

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
      // trackInfoItem is stored only while a fetch is running, so its presence tells onCreate that
      // a fetch was interrupted.
      if (trackInfoItem != null) {
         outState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
      }

      outState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
      outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            // The scroll offset is read from the live dialog view, because trackInfoScrollY is not
            // updated while the user scrolls.
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
         }
      }

      outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
      outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
      outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
      outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
      outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
      outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
      outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressShowing);
      outState.putBoolean(KEY_WANT_REFRESH_ACTION, refreshNeeded);
      outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
      outState.putString(KEY_STATUS_TEXT, statusText);
   }

   @Override
   protected void onStart() {
      // Binds the audio service with a START intent unless a binding exists or is under way. Each
      // of the three receivers is registered only when its field is null, so a second onStart does
      // not register it twice. The seek bar is updated at the end.
      super.onStart();
      playerType = PodcastPreferences.getPlayerType(this);
      if (! serviceBound && ! serviceBinding) {
         serviceBinding = true;
         Intent intent = new Intent(
               "com.mivorio.dev674155.app715704.audio.action.START",
               null, this, AudioService.class
         );

         intent.putExtra("com.mivorio.dev674155.app715704.extra.PLAYER_TYPE", 0);
         bindService(intent, audioConnection, BIND_AUTO_CREATE);
      }

      if (audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app715704.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev674155.app715704.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev674155.app715704.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev674155.app715704.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev674155.app715704.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            registerReceiver(audioServiceReceiver, filter);
         }
      }

      if (setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app715704.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.dev674155.app715704.SetRingtoneService.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null) {
            registerReceiver(setRingtoneReceiver, filter);
         }
      }

      if (playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app715704.Audio233762.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev674155.app715704.Audio233762.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev674155.app715704.Audio233762.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev674155.app715704.Audio233762.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev674155.app715704.Audio233762.PlaylistManager.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            registerReceiver(playlistManagerReceiver, filter);
         }
      }

      updateSeekBar();
   }

   @Override
   protected void onStop() {
      super.onStop();
      // The playlist is saved only when it is expandable and the manager is not already saving it.
      if (playlistExpandable && ! Audio233762_PlaylistManager.isSaving(this)) {
         savePlaylist();
      }

      if (cacheTask != null) {
         cacheTask.cancel(true);
         cacheTask = null;
      }

      // onServiceConnected starts the blink again after the next bind if still paused.
      if (blinkTimer != null) {
         blinkTimer.stop();
      }

      // Unbinds when bound or while a bind is still under way, so a connection not yet made is
      // released too.
      if (serviceBound || serviceBinding) {
         unbindService(audioConnection);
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

      if (playlistManagerReceiver != null) {
         unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // The cached views are released so the next start looks them up again; the refresh progress
      // is hidden because the menu may be rebuilt.
      titleView = null;
      seekBar = null;
      hideRefreshIcon();
   }

   @Override
   protected void onUserLeaveHint() {
   }

   /**
    * Keys for the values stored in the instance state bundle in onSaveInstanceState and read back
    * in onCreate.
    */
   private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
   private static final String KEY_WANT_REFRESH_ACTION = "NeedRefreshAction";

   private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
   private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
   private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
   private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
   private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
   private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
   private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
   private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
   private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
   private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
   private static final String KEY_STATUS_TEXT = "StatusText";
   private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

   /**
    * Context menu group ids. The group picks the action, and the item id is the row index. Groups
    * 13, 14 and 15 appear as literals in onContextItemSelected.
    */
   private static final int MENU_GROUP_RINGTONE = 1;
   private static final int MENU_GROUP_NOTIFICATION = 2;
   private static final int MENU_GROUP_ALARM = 3;
   private static final int MENU_GROUP_SHARE = 4;
   private static final int MENU_GROUP_TRACK_INFO = 6;
   private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
   private static final int MENU_GROUP_DOWNLOAD = 12;
   private static final int MENU_GROUP_PAUSE = 16;
   private static final int MENU_GROUP_STOP = 17;
   private static final int MENU_GROUP_RESTART = 18;
   private static final int MENU_GROUP_DELETE = 19;

   /**
    * These codes serve both as pendingType values and as permission request codes, so
    * onRequestPermissionsResult can map a code back to its sound type. 50 marks the result of the
    * write-settings screen.
    */
   private static final int REQUEST_SET_RINGTONE = 1;
   private static final int REQUEST_SET_NOTIFICATION = 2;
   private static final int REQUEST_SET_ALARM = 3;
   private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

   /**
    * Ids of the managed dialogs that showDialog, onCreateDialog and onPrepareDialog use.
    */
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_GETTING_TRACK_INFO = 3;

   static {
      initialized = true;
   }
}
