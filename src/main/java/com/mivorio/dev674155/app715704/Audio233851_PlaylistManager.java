/*
 * A background IntentService loads, expands and saves a playlist on its worker thread, driven by
 * the LOAD, EXPAND, SAVE and CANCEL intent actions. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static readStatus and is… helpers can query
 * progress from other components. Results go out as broadcasts (loaded, not loaded, expanded,
 * saved, error) that carry filename, status or playlist id extras. The static currentPlaylist is
 * shared state: LOAD and EXPAND replace it, and EXPAND and SAVE read it. CANCEL is handled in
 * onStartCommand on the main thread, which sets a flag and cancels the active loader or expander.
 */
package com.mivorio.dev674155.app715704;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio233851_PlaylistManager extends IntentService {
   /**
    * Static, so it outlives each service instance; getCurrentPlaylist and the EXPAND and SAVE
    * actions read it, and LOAD and EXPAND replace it.
    */
   private static Playlist currentPlaylist;
   /**
    * Volatile because onStartCommand and onDestroy touch these from the main thread while
    * onHandleIntent uses them on the worker thread.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Only ever set to true, so once CANCEL arrives, any later LOAD or EXPAND handled by this
    * instance reports a cancellation.
    */
   private volatile boolean cancelled;
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   public Audio233851_PlaylistManager() {
      super("Audio233851_PlaylistManager");
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * Returns a playlist only when the load neither fails nor is cancelled and the saved timestamp
    * is within maxAge; maxAge <= 0 turns the age check off. For example, with maxAge 86,400,000 ms
    * and a timestamp two days old, age is 172,800,000, so the status becomes STALE and null is
    * returned. A negative age, from a timestamp in the future, is also STALE. On cancel or failure
    * without an exception, null is returned and the status stays LOADING.
    */
   private Playlist loadPlaylist(String loadFrom, long maxAge) {
      Playlist playlist = null;
      this.loader = new Playlist.PlaylistLoader();
      if(this.loader != null) {
         try {
            // Taken before loading, so the time spent reading the file does not count toward the
            // age.
            long now = System.currentTimeMillis();
            this.loader.load(this, loadFrom);
            if(!this.loader.isCancelled() && !this.loader.hasFailed()) {
               long age = now - this.loader.timestamp;
               if(maxAge <= 0L || age >= 0L && age <= maxAge) {
                  playlist = this.loader.createPlaylist(this);
                  this.setStatus(PlaylistStatus.FRESH);
               } else {
                  this.setStatus(PlaylistStatus.STALE);
               }
            }
         } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   /**
    * Reads the status persisted by setStatus, so a caller outside this service instance sees the
    * latest step; it returns UNKNOWN when nothing has been stored yet.
    */
   static PlaylistStatus readStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev674155.app715704.Audio233851.PlaylistManager", Context.MODE_PRIVATE);
      if(sp != null && sp.contains("STATUS")) {
         status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * Rejects a null playlist or a null or empty target with ERROR_SAVING. Otherwise it saves
    * through a fresh loader, then sets SAVED and broadcasts PLAYLIST_SAVED with the filename; an
    * IOException gives ERROR_SAVING instead.
    */
   private void savePlaylist(Playlist playlist, String saveTo) {
      if(playlist == null || saveTo == null || "".equals(saveTo)) {
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(saveTo, null);
         return;
      }
      // Set before the loader is replaced, so onDestroy sees SAVING and leaves this loader running
      // rather than cancelling the save.
      this.setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if(this.loader == null) {
         return;
      }


      try {
         this.loader.save(this, saveTo);
         this.setStatus(PlaylistStatus.SAVED);
         Intent savedIntent = new Intent();
         savedIntent.setAction("com.mivorio.dev674155.app715704.Audio233851.PlaylistManager.broadcast.PLAYLIST_SAVED");
         savedIntent.addCategory("android.intent.category.DEFAULT");
         savedIntent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", saveTo);
         this.sendBroadcast(savedIntent);
      } catch (IOException e) {
         e.printStackTrace();
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(saveTo, null);
      }
   }

   /**
    * commit() writes synchronously, so the new status is stored before any broadcast that follows,
    * and a receiver calling readStatus sees it.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      SharedPreferences sp = this.getSharedPreferences("com.mivorio.dev674155.app715704.Audio233851.PlaylistManager", Context.MODE_PRIVATE);
      if(sp != null) {
         SharedPreferences.Editor editor = sp.edit();
         if(editor != null) {
            editor.putString("STATUS", status.name());
            editor.commit();
         }
      }

   }

   /**
    * Always carries the current status name so receivers can tell which failure occurred; the
    * filename and playlist id are added only when non-null.
    */
   private void broadcastError(String fileName, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev674155.app715704.Audio233851.PlaylistManager.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS", this.status.name());
      if(fileName != null) {
         intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", fileName);
      }

      if(playlistId != null) {
         intent.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.sendBroadcast(intent);
   }

   static boolean isExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.EXPANDING;
   }

   /**
    * These helpers report the last status written to preferences, not the live field of a running
    * instance.
    */
   static boolean isLoadingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
   }

   /**
    * A loader is cancelled only when the service is not saving, so a save in progress is allowed
    * to finish; an active expander is cancelled in every case.
    */
   @Override
   public void onDestroy() {
      if(this.status != PlaylistStatus.SAVING) {
         if(this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
      }

      if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         String argsString;
         if("com.mivorio.dev674155.app715704.Audio233851.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            argsString = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME");
            // Defaults to one day when the caller gives no age limit.
            long maxAge = intent.getLongExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if(argsString != null && !"".equals(argsString)) {
               Playlist playlist = this.loadPlaylist(argsString, maxAge);
               // CANCEL may arrive while loading, so every cancellation source is checked;
               // cancellation wins even if a playlist was loaded, and that playlist is then
               // discarded.
               if(this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(argsString, null);
               } else if(playlist != null) {
                  if(playlist != null) {
                     Intent intent1 = new Intent();
                     intent1.setAction("com.mivorio.dev674155.app715704.Audio233851.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     intent1.addCategory("android.intent.category.DEFAULT");
                     // Assigned before the broadcast so receivers calling getCurrentPlaylist get
                     // the new playlist; the status is left at FRESH from loadPlaylist.
                     currentPlaylist = playlist;
                     intent1.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", argsString);
                     this.sendBroadcast(intent1);
                  }
               } else {
                  // The status extra explains the miss: STALE, NOT_FOUND or ERROR_LOADING, or
                  // still LOADING when the loader failed without throwing.
                  Intent intent1 = new Intent();
                  intent1.setAction("com.mivorio.dev674155.app715704.Audio233851.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  intent1.addCategory("android.intent.category.DEFAULT");
                  intent1.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.STATUS", this.status.name());
                  intent1.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME", argsString);
                  this.sendBroadcast(intent1);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(argsString, null);
            }
         } else if("com.mivorio.dev674155.app715704.Audio233851.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist sourcePlaylist = currentPlaylist;
            String playlistId;
            if(sourcePlaylist != null) {
               // Captured up front so later error broadcasts can still name the source playlist.
               playlistId = sourcePlaylist.id;
               // Each resource id defaults to 0 when the extra is missing.
               int individualFilesResId = intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILES_RES_ID", 0);
               int individualTitlesResId = intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TITLES_RES_ID", 0);
               int individualDescriptionsResId = intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int individualTrackTypesResId = intent.getIntExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               argsString = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME");
               // A null filename passes the empty-string test, so with the flag set, savePlaylist
               // is still reached and then reports ERROR_SAVING.
               boolean saveAfterExpanding = !"".equals(argsString) && intent.getBooleanExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               Playlist expandedPlaylist = null;
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, sourcePlaylist.id);
                  return;
               } else {
                  if(sourcePlaylist != null) {
                     Resources resources = this.getResources();
                     if(resources != null) {
                        this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                        if(this.expander != null) {
                           // The four arrays are read from resources and passed to expand in the
                           // same order: files, titles, descriptions, track types.
                           String[] parsedIndividualFiles = resources.getStringArray(individualFilesResId);
                           String[] parsedIndividualTitles = resources.getStringArray(individualTitlesResId);
                           String[] parsedIndividualDescriptions = resources.getStringArray(individualDescriptionsResId);
                           String[] parsedIndividualTrackTypes = resources.getStringArray(individualTrackTypesResId);
                           Playlist.PlaylistExpander playlistExpander = this.expander;
                           expandedPlaylist = playlistExpander.expand(parsedIndividualFiles, parsedIndividualTitles, parsedIndividualDescriptions, parsedIndividualTrackTypes).build();
                        }
                     }
                  }
               }

               // Runs also after a cancellation, in which case no playlist was expanded
               if(this.cancelled || this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
               } else if(expandedPlaylist != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  if(expandedPlaylist != null) {
                     Intent intent1 = new Intent();
                     intent1.setAction("com.mivorio.dev674155.app715704.Audio233851.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     intent1.addCategory("android.intent.category.DEFAULT");
                     // Replaced before the broadcast, so receivers see the expanded playlist under
                     // its id.
                     currentPlaylist = expandedPlaylist;
                     intent1.putExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                     this.sendBroadcast(intent1);
                  }

                  // Saving comes after the expanded broadcast, and its success or failure gets its
                  // own broadcast from savePlaylist.
                  if(saveAfterExpanding) {
                     this.savePlaylist(expandedPlaylist, argsString);
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
               }
            } else {
               // Reached when EXPAND arrives before any playlist has been loaded or set, so there
               // is nothing to expand.
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               playlistId = null;
               this.broadcastError(null, playlistId);
            }
         } else if("com.mivorio.dev674155.app715704.Audio233851.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            argsString = intent.getStringExtra("com.mivorio.dev674155.app715704.PlaylistManager.extra.FILENAME");
            // With no current playlist, savePlaylist reports ERROR_SAVING.
            this.savePlaylist(currentPlaylist, argsString);
         } else {
            "com.mivorio.dev674155.app715704.Audio233851.PlaylistManager.action.CANCEL".equals(action);
         }

      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.mivorio.dev674155.app715704.Audio233851.PlaylistManager.action.CANCEL".equals(action)) {
            this.cancelled = true;
            if(this.loader != null) {
               this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if(this.expander != null) {
               this.expander.cancel();
            }

            this.stopSelf();
         }
      }

      return super.onStartCommand(intent, flags, startId);
   }
}
