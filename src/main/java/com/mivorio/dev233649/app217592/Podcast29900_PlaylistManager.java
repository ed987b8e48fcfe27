/*
 * Loads, expands and saves a playlist on the IntentService worker thread, keeps the result in a
 * process-wide static field and reports each outcome through local broadcasts. Each step sets a
 * status that is also written to shared preferences, so the static query helpers can tell from any
 * context what the service last did. A cancel intent is handled in onStartCommand on the main
 * thread, ahead of the queue, and sets flags that the worker checks once a load or expansion
 * returns. EXPAND works on the current playlist, so a LOAD or another call to setCurrentPlaylist
 * must come first; saving after an expansion goes through the same save path as SAVE.
 */
package com.mivorio.dev233649.app217592;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast29900_PlaylistManager extends IntentService {
   /**
    * Static, so it outlives any one service instance and is read by the static getter; this
    * service replaces it only after a load or expansion that was not cancelled.
    */
   private static volatile Playlist currentPlaylist;
   private LocalBroadcastManager broadcastManager;
   /**
    * Volatile because onDestroy reads it on the main thread while the worker writes it; setStatus
    * mirrors every change into shared preferences.
    */
   private volatile ErrorStatus status;
   /**
    * Holds the loader for both loading and saving, so onDestroy uses the SAVING status to tell
    * which kind of work it is.
    */
   private volatile Playlist.PlaylistLoader playlistLoader;
   private volatile Playlist.Expander playlistExpander;
   /**
    * Nothing resets this flag, so every later LOAD or EXPAND handled by this instance is treated
    * as cancelled.
    */
   private volatile boolean cancelled;

   public Podcast29900_PlaylistManager() {
      super("Podcast29900_PlaylistManager");
      this.status = ErrorStatus.UNKNOWN;
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Runs on the main thread as soon as the intent arrives, even while the worker is busy with
      // an earlier one, so a cancel takes effect without waiting in the queue.
      if (intent != null && "com.mivorio.dev233649.app217592.Podcast29900.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if (this.playlistLoader != null) {
            // The loader is cancelled by setting its state directly; loadPlaylist and
            // onHandleIntent then see it through isCancelled().
            this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
         }

         if (this.playlistExpander != null) {
            this.playlistExpander.cancel();
         }

         this.stopSelf();
      }

      // A cancel intent is still passed to super and queued, but onHandleIntent matches no action
      // for it and does nothing.
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // While saving, the loader is left alone so a save in progress is not cut off; otherwise a
      // pending or running load is marked cancelled.
      if (this.status != ErrorStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
         this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }

      if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
         this.playlistExpander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         String action = intent.getAction();
         String filename;
         Playlist playlist;
         if ("com.mivorio.dev233649.app217592.Podcast29900.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(ErrorStatus.LOADING);
            filename = intent.getStringExtra("com.mivorio.dev233649.app217592.PlaylistManager.extra.FILENAME");
            // Without the extra the limit is one day; buildLoadIntent passes 0, which turns the
            // age check off.
            long maxAgeMillis = intent.getLongExtra("com.mivorio.dev233649.app217592.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (filename != null && !"".equals(filename)) {
               playlist = this.loadPlaylist(filename, maxAgeMillis);
               // The result is dropped if the service, the loader or the last expander reports
               // cancellation.
               if (!this.cancelled && (this.playlistLoader == null || !this.playlistLoader.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
                  if (playlist != null) {
                     setCurrentPlaylist(playlist);
                     Intent loadedIntent = new Intent();
                     loadedIntent.setAction("com.mivorio.dev233649.app217592.Podcast29900.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     loadedIntent.putExtra("com.mivorio.dev233649.app217592.PlaylistManager.extra.FILENAME", filename);
                     loadedIntent.putExtra("com.mivorio.dev233649.app217592.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                     this.broadcastManager.sendBroadcast(loadedIntent);
                  } else {
                     // A null playlist here means loadPlaylist set STALE, NOT_FOUND or
                     // ERROR_LOADING, and the status extra tells receivers which.
                     Intent notLoadedIntent = new Intent();
                     notLoadedIntent.setAction("com.mivorio.dev233649.app217592.Podcast29900.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                     notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     notLoadedIntent.putExtra("com.mivorio.dev233649.app217592.PlaylistManager.extra.STATUS", this.status.name());
                     notLoadedIntent.putExtra("com.mivorio.dev233649.app217592.PlaylistManager.extra.FILENAME", filename);
                     this.broadcastManager.sendBroadcast(notLoadedIntent);
                  }
               } else {
                  this.setStatus(ErrorStatus.CANCELLED_LOADING);
                  this.broadcastError(filename, null);
               }
            } else {
               // Reached when the filename extra is missing or empty.
               this.setStatus(ErrorStatus.ERROR_LOADING);
               this.broadcastError(filename, null);
            }
         } else if ("com.mivorio.dev233649.app217592.Podcast29900.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(ErrorStatus.EXPANDING);
            playlist = getCurrentPlaylist();
            if (playlist != null) {
               String playlistId = playlist.id;
               // All four ids must be supplied: 0 is never a valid resource id, and getStringArray
               // throws Resources.NotFoundException for it.
               int filesResId = intent.getIntExtra("com.mivorio.dev233649.app217592.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.mivorio.dev233649.app217592.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.mivorio.dev233649.app217592.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.mivorio.dev233649.app217592.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               filename = intent.getStringExtra("com.mivorio.dev233649.app217592.PlaylistManager.extra.FILENAME");
               boolean saveAfterExpanding;
               // A null filename still passes this check, e.g. null with the flag true gives true,
               // and savePlaylist then reports ERROR_SAVING.
               if (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev233649.app217592.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                  saveAfterExpanding = true;
               } else {
                  saveAfterExpanding = false;
               }

               Playlist expanded;
               if (this.cancelled) {
                  this.setStatus(ErrorStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlist.id);
                  expanded = null;
               } else if (playlist != null) {
                  Resources resources = this.getResources();
                  if (resources != null) {
                     // Kept in a field so onStartCommand and onDestroy can cancel the expansion
                     // while expand() runs; the playlist metadata is copied across before
                     // expanding.
                     this.playlistExpander = new Playlist.Expander(playlist.id, playlist.name);
                     if (this.playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        this.playlistExpander.author = playlist.author;
                        this.playlistExpander.imageUrl = playlist.imageUrl;
                        this.playlistExpander.description = playlist.description;
                        this.playlistExpander.link = playlist.link;
                        expanded = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                     } else {
                        expanded = null;
                     }
                  } else {
                     expanded = null;
                  }
               } else {
                  expanded = null;
               }

               // Cancellation is tested first, so a cancelled expansion is reported as
               // CANCELLED_EXPANDING even if expand() returned a playlist.
               if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                  this.setStatus(ErrorStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
               } else if (expanded != null) {
                  this.setStatus(ErrorStatus.EXPANDED);
                  // AudioService is told before the current playlist is replaced and the broadcast
                  // goes out.
                  AudioService.notifyPlaylistExpanded(expanded);
                  if (expanded != null) {
                     setCurrentPlaylist(expanded);
                     Intent expandedIntent = new Intent();
                     expandedIntent.setAction("com.mivorio.dev233649.app217592.Podcast29900.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     expandedIntent.putExtra("com.mivorio.dev233649.app217592.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                     this.broadcastManager.sendBroadcast(expandedIntent);
                  }

                  // Saving starts only after the EXPANDED broadcast, so the status then moves on
                  // to SAVING and finally SAVED or ERROR_SAVING.
                  if (saveAfterExpanding) {
                     this.savePlaylist(expanded, filename);
                  }
               } else {
                  this.setStatus(ErrorStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
               }
            } else {
               this.setStatus(ErrorStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
            }
         } else if ("com.mivorio.dev233649.app217592.Podcast29900.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(ErrorStatus.SAVING);
            // If there is no current playlist or no filename, savePlaylist sets ERROR_SAVING and
            // broadcasts an error.
            this.savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev233649.app217592.PlaylistManager.extra.FILENAME"));
         }
      }

   }

   /**
    * The field and the preference are written together, so the static queries see the same status
    * as the running service.
    */
   private void setStatus(ErrorStatus newStatus) {
      this.status = newStatus;
      this.persistStatus("STATUS", this.status);
   }

   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      Playlist playlist = null;
      // A fresh loader replaces any earlier one, including one left over from a save.
      this.playlistLoader = new Playlist.PlaylistLoader();
      if (this.playlistLoader != null) {
         try {
            // The clock is read before loading, so the age is measured from when the load started.
            long now = System.currentTimeMillis();
            this.playlistLoader.load(this, filename);
            // A cancelled load returns null without setting any new status, so LOADING stays as the
            // status; a failed one sets ERROR_LOADING.
            if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasError()) {
               // Example: with a one-day limit of 86,400,000 ms and a file stamped two days
               // earlier, age is 172,800,000 > limit, so STALE is set and null returned without
               // reading the playlist; a timestamp in the future gives a negative age and is stale
               // too.
               long age = now - this.playlistLoader.timestampMillis;
               // a non-positive max age accepts a saved playlist of any age
               if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                  this.setStatus(ErrorStatus.STALE);
                  return playlist;
               }

               playlist = this.playlistLoader.readPlaylist(this);
               this.setStatus(ErrorStatus.FRESH);
               AudioService.notifyPlaylistLoaded(playlist);
            } else if (this.playlistLoader.hasError()) {
               this.setStatus(ErrorStatus.ERROR_LOADING);
            }
            return playlist;
         } catch (FileNotFoundException e) {
            this.setStatus(ErrorStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(ErrorStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   private void savePlaylist(Playlist playlist, String filename) {
      if (playlist != null && filename != null && !"".equals(filename)) {
         this.setStatus(ErrorStatus.SAVING);
         // The loader wraps the playlist to save and sits in the shared field; because status is
         // SAVING, onDestroy will not cancel it.
         this.playlistLoader = new Playlist.PlaylistLoader(playlist);
         if (this.playlistLoader != null) {
            try {
               this.playlistLoader.save(this, filename);
               this.setStatus(ErrorStatus.SAVED);
               this.broadcastPlaylistSaved(filename);
            } catch (IOException e) {
               e.printStackTrace();
               this.setStatus(ErrorStatus.ERROR_SAVING);
               this.broadcastError(filename, null);
            }
         }
      } else {
         this.setStatus(ErrorStatus.ERROR_SAVING);
         this.broadcastError(filename, null);
      }
   }

   private void broadcastPlaylistSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev233649.app217592.Podcast29900.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.mivorio.dev233649.app217592.PlaylistManager.extra.FILENAME", filename);
      this.broadcastManager.sendBroadcast(intent);
   }

   /**
    * The status extra comes from the field, so callers set the status before broadcasting; the
    * filename and playlist id extras are added only when non-null.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev233649.app217592.Podcast29900.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.mivorio.dev233649.app217592.PlaylistManager.extra.STATUS", this.status.name());
      if (filename != null) {
         intent.putExtra("com.mivorio.dev233649.app217592.PlaylistManager.extra.FILENAME", filename);
      }

      if (playlistId != null) {
         intent.putExtra("com.mivorio.dev233649.app217592.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   /**
    * Reads the persisted status so it works without a service instance; a missing key gives
    * UNKNOWN, and a stored name that matches no constant makes valueOf throw
    * IllegalArgumentException.
    */
   private static ErrorStatus readStatus(ContextWrapper wrapper) {
      ErrorStatus result = ErrorStatus.UNKNOWN;
      SharedPreferences preferences = wrapper.getSharedPreferences("com.mivorio.dev233649.app217592.Podcast29900.PlaylistManager", MODE_PRIVATE);
      if (preferences != null && preferences.contains("STATUS")) {
         result = ErrorStatus.valueOf(preferences.getString("STATUS", ErrorStatus.UNKNOWN.name()));
      }

      return result;
   }

   private void persistStatus(String key, ErrorStatus value) {
      SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev233649.app217592.Podcast29900.PlaylistManager", MODE_PRIVATE);
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString(key, value.name());
            // commit() writes synchronously, so the status is on disk before the worker continues.
            editor.commit();
         }
      }

   }

   /**
    * True only for EXPANDING, as last written to preferences by any instance of this service.
    */
   static boolean isExpanding(ContextWrapper wrapper) {
      boolean result;
      if (readStatus(wrapper) == ErrorStatus.EXPANDING) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   /**
    * True for LOADING or EXPANDING, again from the persisted status rather than a running
    * instance.
    */
   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      ErrorStatus current = readStatus(wrapper);
      boolean result;
      if (current != ErrorStatus.LOADING && current != ErrorStatus.EXPANDING) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   /**
    * True for SAVING or EXPANDING; other states, including UNKNOWN when nothing was stored, give
    * false.
    */
   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      ErrorStatus current = readStatus(wrapper);
      boolean result;
      if (current != ErrorStatus.SAVING && current != ErrorStatus.EXPANDING) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * Passes a maximum age of 0, so loadPlaylist skips the age check and accepts a saved playlist
    * of any age.
    */
   static Intent buildLoadIntent(Context context, String filename) {
      Intent intent = new Intent("com.mivorio.dev233649.app217592.Podcast29900.PlaylistManager.action.LOAD", null, context, Podcast29900_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev233649.app217592.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.mivorio.dev233649.app217592.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Every action and broadcast string above starts with this prefix; the extra keys use a
    * different one and do not match it.
    */
   public static String getActionPrefix() {
      return "com.mivorio.dev233649.app217592.Podcast29900.PlaylistManager.";
   }
}
