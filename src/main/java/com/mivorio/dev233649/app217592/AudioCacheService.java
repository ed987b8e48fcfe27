/*
 * Keeps an in-memory audio cache map for the current cache file and drives background services
 * that download entries and that save, load and update cache files, talking to them through local
 * broadcasts. Callers choose the file with setCurrentFile and start downloads. FileDownloader
 * results arrive in FileDownloaderReceiver, which updates entry status and the foreground
 * notification. When the last active download ends, the receiver saves the map if it changed. Maps
 * are placed in the static cacheMaps table by file name before a save, and loaded maps are read
 * back from it. savingFileName and loadingFileName mark the save and load in flight so that stale
 * result broadcasts are ignored, and downloads tagged with another cache file are passed on to the
 * updater service.
 */
package com.mivorio.dev233649.app217592;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements PlaylistSource
{
    /**
     * Set in onCreate. Every broadcast helper and every receiver registration uses it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Counts downloads that still hold the foreground notification. showForegroundNotification
     * raises it for each started download, and it drops when a current-file or pending download
     * finishes, is cancelled or fails. It is clamped at zero, and reaching zero saves the map if
     * it changed and removes the notification.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * lastChangeTime is set on every status change and after each load or merge. lastSyncTime is
     * set to savingStartTime only when the saver confirms the save that began at that time;
     * isChanged compares the two.
     */
    private long lastChangeTime;
    private long lastSyncTime;
    private long savingStartTime;
    /**
     * Each holds the file of the save or load in flight, or an empty string. They stop a second
     * request for the same file and filter result broadcasts by file name.
     */
    private String savingFileName;
    private String loadingFileName;
    /**
     * Names the cache file that currentMap belongs to, and stays empty until setCurrentFile picks
     * one. pendingFileName is a file waiting to be loaded once a save ends, and it is cleared when
     * that load starts.
     */
    private String currentFileName = "";
    private String pendingFileName = "";
    /**
     * Static, so the maps outlive service instances. It is keyed by cache file name and created
     * lazily in putCacheMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * URIs with a download in progress. The set is reset to null whenever it becomes empty, so
     * every reader checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Receives the outcome of a deletion reported by the map. Success becomes a DELETED broadcast,
     * and failure becomes an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.Listener mapListener = new AudioCacheMap.Listener()
    {
        @Override
        public void onDelete(final String key, final String path, boolean deleted)
        {
            if (deleted)
            {
                broadcastDeleted(key, path);
            }
            else
            {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Field initializers run in textual order, so mapListener above is already set here. The
     * status listener is declared further down and is attached in onCreate.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(getDefaultCapacity(), mapListener);
    private Listener listener;

    /**
     * Attached to each map that becomes current. Every status change marks the cache as changed
     * for isChanged, announces the new state by its enum name as STATUS_CHANGE, and then passes it
     * to the optional listener.
     */
    private Listener cacheListener = new Listener()
    {
        @Override
        public void onStatusChanged(final String key, final CacheItem.CacheState status)
        {
            lastChangeTime = System.currentTimeMillis();

            {
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev233649.app217592.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev233649.app217592.extra.STATUS", status.name());
                intent.putExtra("com.mivorio.dev233649.app217592.extra.FILE", key);
                broadcastManager.sendBroadcast(intent);
            }
            if (listener != null)
            {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCapacity()
    {
        return 1024;
    }

    /**
     * Each call is matched by one decrement of activeDownloads when that download ends. Repeated
     * calls reuse one notification id, so the visible notification is replaced rather than
     * stacked.
     */
    private void showForegroundNotification(final Notification notification)
    {
        ++activeDownloads;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves without naming a file. A live instance saves directly. Otherwise the service is
     * started with SAVE_CACHE and ONLY_IF_CHANGED, and because no FILENAME extra is sent,
     * onStartCommand falls back to currentFileName.
     */
    static void requestSave(final Context context, final AudioCacheService instance)
    {
        if (instance != null)
        {
            instance.saveIfChanged();
        }
        else
        {
            Intent intent = new Intent("com.mivorio.dev233649.app217592.AudioCache.action.SAVE_CACHE",
                    null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev233649.app217592.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    /**
     * Null or empty keys are ignored. ConcurrentHashMap takes no null values, so a null map
     * removes the entry instead of storing null.
     */
    public static void putCacheMap(String key, AudioCacheMap map)
    {
        if (key != null && key.length() > 0)
        {
            if (cacheMaps == null)
            {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null)
            {
                if (map != null)
                {
                    cacheMaps.put(key, map);
                }
                else
                {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Stored under "notfound_" plus the key in preferences named after this class. loadAndMerge
     * reads the same key.
     */
    private static void markFileNotFound(final Context context, final String key)
    {
        if (key != null && key.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * These setters pass straight to currentMap and do nothing while no map is held, as after
     * onDestroy.
     */
    public final void setProgress(final String key, int value)
    {
        if (currentMap != null)
        {
            currentMap.setProgress(key, value);
        }
    }

    /**
     * Overrides PlaylistSource. It returns -1 when no map is held.
     */
    @Override
    public int getProgress(final String key)
    {
        return currentMap != null ? currentMap.getProgress(key) : -1;
    }

    public final void setStatusWithProgress(final String key, int value, final CacheItem.CacheState status)
    {
        if (currentMap != null)
        {
            currentMap.setStatusWithProgress(key, value, status);
        }
    }

    public final void setStatus(final String key, final CacheItem.CacheState status)
    {
        if (currentMap != null)
        {
            currentMap.setStatus(key, status);
        }
    }

    /**
     * Saves the current file only if a status change or load happened after the last confirmed
     * save started. It runs when active downloads drain to zero and on destroy.
     */
    private void saveIfChanged()
    {
        if (isChanged())
        {
            startSaving(currentFileName, currentMap);
        }
    }

    /**
     * Sent when a stored file already exists, in place of starting a download.
     */
    private void broadcastAlreadyInCache(final String key, final String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev233649.app217592.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev233649.app217592.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev233649.app217592.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Refuses an empty key, a null map, or the file already being saved, so two saves of one file
     * never overlap. The map is put into cacheMaps under the key before the saver starts, because
     * the intent carries only the file name. savingStartTime is recorded so that a SAVED reply can
     * copy it into lastSyncTime.
     */
    private void startSaving(final String key, final AudioCacheMap map)
    {
        if (key != null && key.length() > 0 && map != null &&
                !key.equals(savingFileName))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(key, map);
            intent.putExtra("com.mivorio.dev233649.app217592.extra.FILENAME", key);
            savingFileName = key;
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * A change is any status change or load after the start of the last confirmed save. Both
     * values are wall-clock milliseconds.
     */
    private boolean isChanged()
    {
        // Example: a change at 1000 and a save started at 1200 and confirmed give lastSyncTime
        // 1200, so this returns false; a change at 1300 makes it true again. A cancelled or failed
        // save leaves lastSyncTime alone.
        return lastChangeTime > lastSyncTime;
    }

    /**
     * Makes key the current file. If cacheMaps has no map for it, a new empty map is registered
     * and a load is requested; the LOADED broadcast later calls back here with merge true. If a
     * map is present, the listeners move onto it. When merge is set and it is a different object,
     * merge is called on it with the map in use, and then it replaces currentMap.
     */
    private void switchToFile(final String key, final boolean merge)
    {
        AudioCacheMap map = getCacheMap(key);
        if (map == null)
        {
            // nothing in memory yet: start with an empty map and load the file
            currentMap = new AudioCacheMap(getDefaultCapacity(), mapListener);
            currentMap.statusListener = cacheListener;
            putCacheMap(key, currentMap);
            loadFile(key);
        }
        else
        {
            map.deleteListener = mapListener;
            map.statusListener = cacheListener;
            if (merge && currentMap != null && map != currentMap)
            {
                map.merge(currentMap);
            }
            currentMap = map;
        }
        // Set in both branches, so from now on the receivers treat broadcasts for key as the
        // current file, even before its load finishes.
        currentFileName = key;
    }

    /**
     * Null for a null or empty key, or before any map has been registered.
     */
    public static AudioCacheMap getCacheMap(final String key)
    {
        return key != null && key.length() > 0 && cacheMaps != null ?
                cacheMaps.get(key) : null;
    }

    /**
     * Built once and reused. PROGRESS updates change its text and bar in place, and startDownload
     * resets the text to empty. Its channel id must match the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }

        return notificationBuilder;
    }

    /**
     * Saves currentMap under key, whichever file currentMap belongs to. setCurrentFile calls it
     * before switching away.
     */
    private void saveFile(final String key)
    {
        startSaving(key, currentMap);
    }

    /**
     * ArraySet ignores duplicates, so a DOWNLOADING broadcast may safely add a key that
     * startDownload already added.
     */
    private void addPending(final String key)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    public final void setPersistent(final String key, boolean persistent)
    {
        if (currentMap != null)
        {
            currentMap.setStored(key, persistent);
        }
    }

    /**
     * Sent for completed current-file downloads, and again after the updater stores a download for
     * another file.
     */
    final void broadcastDownloaded(final String key, final String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev233649.app217592.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev233649.app217592.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev233649.app217592.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Plain download: a stored file is not fetched again and no completion intent is sent.
     */
    public final boolean download(final String key, final boolean autoplay)
    {
        return startDownload(key, false, autoplay, null);
    }

    /**
     * Returns true if the key is already pending, is served from a stored file, or a download was
     * started. It returns false for an empty key, no map, or no network. The pending check comes
     * first, so a repeated request neither queues a second download nor raises activeDownloads.
     */
    public final boolean startDownload(final String key, boolean overwrite,
                                       final boolean autoplay, final PendingIntent onComplete)
    {
        if (isPending(key))
        {
            return true;
        }

        final String path;
        if (currentMap == null || key == null || key.length() <= 0)
        {
            return false;
        }
        // With overwrite false, a stored entry whose file still exists is reported READY with
        // ALREADY_IN_CACHE. If the file is gone, the method falls through and downloads it again.
        // overwrite true skips this check entirely.
        if (!overwrite && currentMap.isStored(key))
        {
            path = currentMap.getFilePath(key);
            if (new File(path).exists())
            {
                currentMap.setStatus(key, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(key, path);
                return true;
            }
        }
        // Returns before any status change, so the entry is not left QUEUED.
        if (!NetworkState.isAvailable())
        {
            return false;
        }

        currentMap.setStatus(key, CacheItem.CacheState.QUEUED);

        (new File(currentMap.getDirectory())).mkdirs();
        currentMap.setFileName(key, currentMap.createFileName(key));

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.mivorio.dev233649.app217592.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev233649.app217592.extra.TO_PATH", currentMap.getFilePath(key));
        intent.putExtra("com.mivorio.dev233649.app217592.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mivorio.dev233649.app217592.extra.AUTOPLAY", autoplay);
        // Tags the download with the current cache file. The receivers compare this tag with
        // currentFileName to separate current downloads from those passed to the updater.
        intent.putExtra("com.mivorio.dev233649.app217592.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.mivorio.dev233649.app217592.extra.TIMESTAMP", System.currentTimeMillis());
        if (onComplete != null)
        {
            intent.putExtra("com.mivorio.dev233649.app217592.extra.AUTOPLAY_INTENT", onComplete);
        }
        intent.putExtra("com.mivorio.dev233649.app217592.extra.OVERWRITE", false);
        ArrayList<String> blacklist = new ArrayList<String>();
        blacklist.add("text/html");
        intent.putStringArrayListExtra("com.mivorio.dev233649.app217592.extra.UNACCEPTABLE_MIME_TYPES", blacklist);
        // The notification is raised and activeDownloads incremented before the downloader is
        // started.
        showForegroundNotification(getNotificationBuilder().setContentText("").build());
        startService(intent);

        addPending(key);

        return true;
    }

    /**
     * Overrides PlaylistSource. It returns NONE when no map is held.
     */
    @Override
    public final CacheItem.CacheState getStatus(final String key)
    {
        return currentMap != null ? currentMap.getStatus(key) : CacheItem.CacheState.NONE;
    }

    /**
     * Returns an empty string when no map is held.
     */
    public final String getCacheDirectory()
    {
        return currentMap != null ? currentMap.getDirectory() : "";
    }

    final void broadcastDeleted(final String key, final String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev233649.app217592.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev233649.app217592.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev233649.app217592.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no message, used when no message is available.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev233649.app217592.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev233649.app217592.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error naming the file it concerns, together with a readable message.
     */
    final void broadcastErrorFor(final String file, final String error)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev233649.app217592.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev233649.app217592.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.mivorio.dev233649.app217592.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks the loader for another cache file with MERGE_AND_DELETE, whose result is handled in
     * AudioCacheLoaderReceiver. Files marked not found and the current file are skipped. It does
     * not set loadingFileName, so it neither blocks nor is blocked by a normal load.
     */
    public final void loadAndMerge(final String key)
    {
        if (key.length() > 0)
        {
            boolean notFound = false;
            if (key.length() > 0)
            {
                SharedPreferences prefs = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
                if (prefs != null)
                {
                    notFound = prefs.getBoolean("notfound_" + key, false);
                }
            }
            // files already known to be missing are not requested again
            if (!notFound && !key.equals(currentFileName))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev233649.app217592.extra.FILENAME", key);
                intent.putExtra("com.mivorio.dev233649.app217592.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    final boolean isPending(final String key)
    {
        return pendingDownloads != null && key != null &&
                pendingDownloads.contains(key);
    }

    /**
     * Only QUEUED or DOWNLOADING entries are cancelled. The status and counter updates happen when
     * the CANCELLED broadcast reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(final String key)
    {
        if (currentMap != null && key != null && key.length() > 0)
        {
            final CacheItem.CacheState status = currentMap.getStatus(key);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING)
            {
                Intent intent = new Intent("com.mivorio.dev233649.app217592.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev233649.app217592.extra.FROM_URI", key);
                intent.putExtra("com.mivorio.dev233649.app217592.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev233649.app217592.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Used for cancelled saves and loads, with the cache file name under FILENAME.
     */
    final void broadcastCancelled(final String key)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev233649.app217592.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev233649.app217592.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns true whenever a stored entry was handled, even if the path is empty or the deletion
     * later fails. The result of the deletion arrives through broadcasts.
     */
    public final boolean deleteCachedFile(final String key)
    {
        if (currentMap != null && key != null && key.length() > 0 &&
                currentMap.isStored(key))
        {
            final String path = currentMap.getFilePath(key);
            if (path != null && path.length() > 0)
            {
                // An existing file is deleted by a FileDeleteTask. The stored flag is cleared only
                // in its success callback, and a failure leaves the entry stored and sends ERROR.
                if (new File(path).exists())
                {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback()
                    {
                        @Override
                        public void onDeleted(boolean deleted)
                        {
                            if (deleted)
                            {
                                currentMap.setStored(key, false);
                                currentMap.setStatus(key, CacheItem.CacheState.READY);
                                broadcastDeleted(key, path);
                            }
                            else
                            {
                                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                }
                else
                {
                    // The file is already gone, so the entry is just marked not stored and READY,
                    // without a DELETED broadcast.
                    currentMap.setStored(key, false);
                    currentMap.setStatus(key, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * These getters answer from currentMap and return an empty item, false or an empty string when
     * no map is held.
     */
    public final CacheItem getCacheItem(final String key)
    {
        return currentMap != null ? currentMap.getItem(key) : CacheItem.empty();
    }

    public final boolean isInCache(final String key)
    {
        return currentMap != null ? currentMap.contains(key) : false;
    }

    public final boolean isStored(final String key)
    {
        return currentMap != null ? currentMap.isStored(key) : false;
    }

    public final String getFilePath(final String key)
    {
        return currentMap != null ? currentMap.getFilePath(key) : "";
    }

    public final String getFileName(final String key)
    {
        return currentMap != null ? currentMap.getFileName(key) : "";
    }

    /**
     * Switches the current cache file, and the same name does nothing. If another file was
     * current, its map is registered and saved first; this must happen before switchToFile
     * replaces currentMap, which saveFile reads. The new file is then switched to without merging.
     * If no file was current yet, the entries gathered so far are merged into the new file's map.
     * Example: with current "a", setCurrentFile("b") saves "a" and then switches to "b".
     */
    public final void setCurrentFile(final String key)
    {
        if (key.length() > 0)
        {
            if (currentMap != null)
            {
                if (key.equals(currentFileName))
                {
                    return;
                }

                if (currentFileName != null && currentFileName.length() > 0)
                {
                    putCacheMap(currentFileName, currentMap);
                    saveFile(currentFileName);
                }
                else
                {
                    switchToFile(key, true);

                    return;
                }
            }
            switchToFile(key, false);
        }
    }

    /**
     * Starts the loader unless that file is already loading. loadingFileName is cleared by a
     * LOADED for the current file, and by CANCELLED, FILE_NOT_FOUND or ERROR for a normal load.
     */
    final void loadFile(final String key)
    {
        if (key != null && key.length() > 0 && !key.equals(loadingFileName))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev233649.app217592.extra.FILENAME", key);
            loadingFileName = key;
            startService(intent);
            // A file waiting in pendingFileName stops waiting once its load starts here.
            if (key.equals(pendingFileName))
            {
                pendingFileName = "";
            }
        }
    }

    /**
     * Sent after a normal load and after a successful merge, with the loaded file's name.
     */
    final void broadcastLoaded(final String key)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev233649.app217592.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev233649.app217592.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(final Intent intent)
    {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before anything broadcasts, because the helper methods use this field
        // without a null check.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from Android O onwards. The id "audio_cache" matches the
        // builder's. The channel has low importance, no badge, lights or vibration, and is hidden
        // on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // cacheListener is declared after currentMap, so the field initializer could not attach
        // it. It is attached here, to a new map if none is held or only the EMPTY instance.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY)
        {
            currentMap = new AudioCacheMap(getDefaultCapacity(), mapListener);
        }
        currentMap.statusListener = cacheListener;

        // Each receiver is created and registered only when missing; onDestroy unregisters it and
        // sets it back to null.
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev233649.app217592.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev233649.app217592.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev233649.app217592.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev233649.app217592.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev233649.app217592.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev233649.app217592.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev233649.app217592.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev233649.app217592.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Reset to empty so that no save counts as in flight.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev233649.app217592.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev233649.app217592.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev233649.app217592.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev233649.app217592.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Reset to empty so that no load counts as in flight.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev233649.app217592.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev233649.app217592.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev233649.app217592.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first so no broadcast reaches this instance while it shuts down.
     * A pending save is started next, and its map sits in the static cacheMaps table, which
     * outlives this instance. The listeners are then detached, so later changes to that shared map
     * no longer call into this service.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentMap != null)
        {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(final Intent intent)
    {
        return true;  // onRebind() will be called later
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches start requests by action, and the intent and its action are assumed non-null.
     * SET_ITEM and unknown actions do nothing.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId)
    {
        String action = intent.getAction();
        String key;
        if (action.equals("com.mivorio.dev233649.app217592.AudioCache.action.START"))
        {
            // nothing to do, the service only has to be running
        }
        else if (action.equals("com.mivorio.dev233649.app217592.AudioCache.action.SAVE_CACHE"))
        {
            key = intent.getStringExtra("com.mivorio.dev233649.app217592.extra.FILENAME");
            // A missing FILENAME falls back to the current file. ONLY_IF_CHANGED false forces a
            // save even without changes.
            if ((key == null || key.length() == 0) && currentFileName != null && currentFileName.length() > 0)
            {
                key = currentFileName;
            }
            if (!intent.getBooleanExtra("com.mivorio.dev233649.app217592.extra.ONLY_IF_CHANGED", false)
                    || isChanged())
            {
                saveFile(key);
            }
        }
        else if (action.equals("com.mivorio.dev233649.app217592.AudioCache.action.LOAD_CACHE"))
        {
            // A missing FILENAME falls back to the current file, and a file already loading is not
            // requested again.
            key = intent.getStringExtra("com.mivorio.dev233649.app217592.extra.FILENAME");
            if ((key == null || key.length() == 0) && currentFileName != null && currentFileName.length() > 0)
            {
                key = currentFileName;
            }
            loadFile(key);
        }
        else if (action.equals("com.mivorio.dev233649.app217592.AudioCache.action.SET_ITEM"))
        {
            // not handled
        }
        else if (action.equals("com.mivorio.dev233649.app217592.AudioCache.action.DOWNLOAD"))
        {
            // The extras map straight onto startDownload, with OVERWRITE and AUTOPLAY defaulting
            // to false; the result is discarded.
            startDownload(intent.getStringExtra("com.mivorio.dev233649.app217592.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev233649.app217592.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev233649.app217592.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.mivorio.dev233649.app217592.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.mivorio.dev233649.app217592.AudioCache.action.DELETE"))
        {
            deleteCachedFile(intent.getStringExtra("com.mivorio.dev233649.app217592.extra.FROM_URI"));
        }

        return START_NOT_STICKY;  // not restarted if killed
    }

    /**
     * Turns FileDownloader broadcasts into map status changes, AudioCache broadcasts, notification
     * updates and activeDownloads bookkeeping. A broadcast is applied to the current map when it
     * is tagged with the current file or names a key the map already holds.
     */
    public class FileDownloaderReceiver extends android.content.BroadcastReceiver
    {
        @Override
        public void onReceive(final android.content.Context context, final Intent intent)
        {
            final String action = intent.getAction();
            final String ctxFilename = intent.getStringExtra("com.mivorio.dev233649.app217592.extra.AUDIO_CACHE_FILENAME");
            // true when the download belongs to the cache file currently in use
            final boolean current = ctxFilename != null && ctxFilename.equals(currentFileName);

            if ("com.mivorio.dev233649.app217592.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev233649.app217592.extra.FROM_URI");
                // Adding the key to pending lets its later DOWNLOADED, CANCELLED or ERROR
                // broadcast count as the end of a tracked download.
                if (key != null && key.length() > 0 && (current || currentMap.contains(key)))
                {
                    final String path = intent.getStringExtra("com.mivorio.dev233649.app217592.extra.TO_PATH");
                    currentMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                    addPending(key);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.mivorio.dev233649.app217592.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.mivorio.dev233649.app217592.extra.FROM_URI", key);
                    downloadingIntent.putExtra("com.mivorio.dev233649.app217592.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.mivorio.dev233649.app217592.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                final String key = intent.getStringExtra("com.mivorio.dev233649.app217592.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    if (current || currentMap.contains(key))
                    {
                        final String path = intent.getStringExtra("com.mivorio.dev233649.app217592.extra.TO_PATH");
                        // Stored is set before the status change, so a listener reacting to
                        // DOWNLOADED already sees the entry stored.
                        currentMap.setStored(key, true);
                        currentMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                        // The completion PendingIntent is sent only when AUTOPLAY is set, and a
                        // cancelled PendingIntent is ignored.
                        if (intent.getBooleanExtra("com.mivorio.dev233649.app217592.extra.AUTOPLAY", false))
                        {
                            PendingIntent onComplete = intent.getParcelableExtra("com.mivorio.dev233649.app217592.extra.AUTOPLAY_INTENT");
                            if (onComplete != null)
                            {
                                try
                                {
                                    onComplete.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {}
                            }
                        }
                        // isLast is taken before the key leaves pendingDownloads, because
                        // isPending would be false afterwards. Example: two started downloads give
                        // a count of 2. The first completion lowers it to 1 and the notification
                        // stays. The second lowers it to 0, saves if changed and removes the
                        // notification.
                        boolean isLast = current || isPending(key);
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (isLast)
                        {
                            --activeDownloads;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!current)
                    {
                        // the download belongs to another cache file: let the updater store it there
                        final String path = intent.getStringExtra("com.mivorio.dev233649.app217592.extra.TO_PATH");
                        // All three names must be non-empty. The original extras are copied, so
                        // the updater also gets AUTOPLAY and AUTOPLAY_INTENT. When the current map
                        // also holds the key, both branches run: the current map is updated, and
                        // the other file is updated too.
                        if (ctxFilename != null && !ctxFilename.isEmpty() &&
                                key != null && !key.isEmpty() &&
                                path != null && !path.isEmpty())
                        {
                            Intent updateIntent = new Intent("com.mivorio.dev233649.app217592.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                            {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.mivorio.dev233649.app217592.extra.AUDIO_CACHE_FILENAME", ctxFilename);
                            updateIntent.putExtra("com.mivorio.dev233649.app217592.extra.KEY", key);
                            updateIntent.putExtra("com.mivorio.dev233649.app217592.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev233649.app217592.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                final String key = intent.getStringExtra("com.mivorio.dev233649.app217592.extra.FROM_URI");
                if (key != null && key.length() > 0 && (current || currentMap.contains(key)))
                {
                    // Byte counts default to 0 and are narrowed to int for the notification's
                    // progress bar.
                    final long progress = intent.getLongExtra("com.mivorio.dev233649.app217592.extra.PROGRESS_BYTES", 0L);
                    final long max = intent.getLongExtra("com.mivorio.dev233649.app217592.extra.TOTAL_BYTES", 0L);

                    final String path = intent.getStringExtra("com.mivorio.dev233649.app217592.extra.TO_PATH");
                    // Shows only the last part of the path, after the last '/' or, if there is
                    // none, the last backslash. Example: "/cache/audio/track.mp3" gives
                    // "track.mp3", and a path with no separator is shown whole.
                    String fileName = "";
                    if (path != null)
                    {
                        fileName = path;
                        int index = fileName.lastIndexOf('/');
                        if (index < 0)
                        {
                            index = fileName.lastIndexOf('\\');
                        }
                        if (index >= 0)
                        {
                            ++index;
                            fileName = fileName.substring(index);
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int)max, (int)progress, false)
                            .build();
                    // Uses the same id as the foreground notification, so this updates it in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.mivorio.dev233649.app217592.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String key = intent.getStringExtra("com.mivorio.dev233649.app217592.extra.FROM_URI");
                if (key != null && key.length() > 0 && (current || currentMap.contains(key)))
                {
                    // A cancel ends a tracked download only for the current file or a pending key,
                    // the same test DOWNLOADED uses for isLast.
                    currentMap.setStatus(key, CacheItem.CacheState.CANCELLED);
                    if (current || isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev233649.app217592.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String key = intent.getStringExtra("com.mivorio.dev233649.app217592.extra.FROM_URI");
                if (key != null && key.length() > 0 && (current || currentMap.contains(key)))
                {
                    // The downloader's message is forwarded when present; otherwise the generic
                    // error is sent. The counter is then handled as for CANCELLED.
                    currentMap.setStatus(key, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.mivorio.dev233649.app217592.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        broadcastErrorFor(key, errorMessage);
                    }
                    else
                    {
                        broadcastError();
                    }
                    if (current || isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * A result is accepted only if it names the file in savingFileName. Clearing savingFileName
     * afterwards lets the next save of that file start, and any file waiting in pendingFileName is
     * then loaded.
     */
    public class AudioCacheSaverReceiver extends android.content.BroadcastReceiver
    {
        @Override
        public void onReceive(final android.content.Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev233649.app217592.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev233649.app217592.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName))
                {
                    // Sync time is the time the save started, so changes made while it was
                    // running are still seen by isChanged().
                    lastSyncTime = savingStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev233649.app217592.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev233649.app217592.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev233649.app217592.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev233649.app217592.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName))
                {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev233649.app217592.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev233649.app217592.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName))
                {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED with MERGE_AND_DELETE answers loadAndMerge. Without that flag, only a load of the
     * current file is applied.
     */
    public class AudioCacheLoaderReceiver extends android.content.BroadcastReceiver
    {
        @Override
        public void onReceive(final android.content.Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev233649.app217592.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String next = intent.getStringExtra("com.mivorio.dev233649.app217592.extra.FILENAME");
                if (next != null && next.length() > 0)
                {
                    if (intent.getBooleanExtra("com.mivorio.dev233649.app217592.extra.MERGE_AND_DELETE", false))
                    {
                        // merge the loaded map into the current one, then drop the loaded file
                        boolean success = false;
                        if (next != null && next.length() > 0 && !next.equals(currentFileName))
                        {
                            // The loaded map is looked up by its file name in cacheMaps. If it is
                            // absent, nothing happens and no LOADED is sent.
                            final AudioCacheMap map = AudioCacheService.getCacheMap(next);
                            if (map != null)
                            {
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, and that file is deleted below.
                                final File file = getFileStreamPath(next);
                                final String path = file.getAbsolutePath();
                                if (map != null)
                                {
                                    map.deleteListener = mapListener;
                                    map.statusListener = cacheListener;
                                    if (map != currentMap && currentMap != null)
                                    {
                                        map.merge(currentMap);
                                    }
                                    currentMap = map;
                                    // Registered under the current file name rather than next, so
                                    // the combined entries are saved with the current file.
                                    putCacheMap(currentFileName, currentMap);
                                }
                                if (file.exists())
                                {
                                    // The deletion result is ignored, because the not-found mark
                                    // below keeps the file from being requested again either way.
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback()
                                    {
                                        @Override
                                        public void onDeleted(boolean deleted)
                                        {
                                        }
                                    });
                                    task.execute(path);
                                }
                                // Marked not-found so that loadAndMerge never requests this file
                                // again after its contents have been merged and it has been
                                // deleted.
                                markFileNotFound(AudioCacheService.this, next);
                                // Dropped from the table, so the combined map can be reached only
                                // under the current file name.
                                if (next != null && next.length() > 0 && cacheMaps != null)
                                {
                                    cacheMaps.remove(next);
                                }
                                success = true;
                            }
                        }
                        if (success)
                        {
                            // Marks the merged entries as unsaved, so the next saveIfChanged
                            // writes them.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(next);
                        }
                    }
                    else if (next.equals(currentFileName))
                    {
                        // switchToFile takes the map registered for this file and, with merge
                        // true, combines it with the map in use. A load for a file that is no
                        // longer current is ignored here.
                        switchToFile(next, true);
                        if (next.equals(pendingFileName))
                        {
                            pendingFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(next);
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev233649.app217592.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev233649.app217592.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName))
                {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            else if ("com.mivorio.dev233649.app217592.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev233649.app217592.extra.FILENAME");
                // For a merge, the missing file is marked so loadAndMerge skips it later. For a
                // normal load, the miss is reported as an error only if it is the file in
                // loadingFileName.
                if (intent.getBooleanExtra("com.mivorio.dev233649.app217592.extra.MERGE_AND_DELETE", false))
                {
                    markFileNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.mivorio.dev233649.app217592.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev233649.app217592.extra.FILENAME");
                // Errors from merge loads are dropped. Other errors are reported only for the file
                // in loadingFileName.
                if (!intent.getBooleanExtra("com.mivorio.dev233649.app217592.extra.MERGE_AND_DELETE", false) &&
                        filename != null && filename.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles the results of downloads passed to the updater for a cache file other than the
     * current one.
     */
    public class AudioCacheUpdaterReceiver extends android.content.BroadcastReceiver
    {
        @Override
        public void onReceive(final android.content.Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev233649.app217592.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                final String key = intent.getStringExtra("com.mivorio.dev233649.app217592.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.mivorio.dev233649.app217592.extra.PATH");
                    // AUTOPLAY and its PendingIntent are read from the updater's reply, the same
                    // way as for current-file downloads.
                    if (intent.getBooleanExtra("com.mivorio.dev233649.app217592.extra.AUTOPLAY", false))
                    {
                        PendingIntent onComplete = intent.getParcelableExtra("com.mivorio.dev233649.app217592.extra.AUTOPLAY_INTENT");
                        if (onComplete != null)
                        {
                            try
                            {
                                onComplete.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {}
                        }
                    }
                    // A pending key ends a tracked download and lowers the count. Otherwise only
                    // the DOWNLOADED broadcast is sent.
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.mivorio.dev233649.app217592.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                final String key = intent.getStringExtra("com.mivorio.dev233649.app217592.extra.KEY");
                // A cancelled or failed update sends no broadcast; for a pending key it only ends
                // the tracked download.
                if (key != null && key.length() > 0 && isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.mivorio.dev233649.app217592.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                final String key = intent.getStringExtra("com.mivorio.dev233649.app217592.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
