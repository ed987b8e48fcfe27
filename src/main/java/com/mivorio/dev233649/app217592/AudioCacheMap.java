/*
 * Thread-safe map from item uri to CacheItem, bounded by a capacity. Setters create missing
 * entries through obtain, which evicts the oldest entries and deletes their stored files once the
 * size passes the capacity. Status changes are reported to statusListener after the lock is
 * released; write and read serialise the whole map in one binary format shared by the loader and
 * saver.
 */
package com.mivorio.dev233649.app217592;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The audio cache's entries by item uri: status, saved position and stored file. Past its
 * capacity the eldest entry is dropped and its file deleted.
 */
public class AudioCacheMap {
    /**
     * With capacity 0, each new key is evicted by trim at once, so EMPTY holds no entries; setters
     * on it change only a detached item.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    /**
     * The counter keeps file names distinct when several are created in the same millisecond.
     */
    private static final AtomicInteger fileCounter = new AtomicInteger();

    public interface Listener {
        void onDelete(String key, String path, boolean deleted);
    }

    /**
     * Told of every setStatus and setStatusWithProgress, outside the map's lock.
     */
    public PlaylistSource.Listener statusListener;
    public Listener deleteListener;
    private final int capacity;
    /**
     * Insertion order, not access order: reads never move an entry, so the eldest is the first one
     * added.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(int capacity, Listener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Callers hold the lock; a new entry may trigger eviction, which never removes the entry just
     * added while capacity is at least 1.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            trim();
        }
        return item;
    }

    /**
     * Removes entries from the front until the size fits. Example: capacity 2 holding A then B;
     * adding C removes A and deletes A's file in the cache directory. Entries without a file name
     * are dropped without a listener call.
     */
    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        while (items.size() > capacity && it.hasNext()) {
            Map.Entry<String, CacheItem> eldest = it.next();
            it.remove();
            String name = eldest.getValue().fileName;
            if (name != null && name.length() > 0) {
                String path = new File(getDirectory(), name).getAbsolutePath();
                // The listener hears the outcome whether or not deletion succeeded.
                boolean deleted = new File(path).delete();
                if (deleteListener != null) {
                    deleteListener.onDelete(eldest.getKey(), path, deleted);
                }
            }
        }
    }

    /**
     * The field is read once so a listener swapped from another thread cannot become null between
     * the check and the call.
     */
    private void notifyStatus(String key, CacheItem.CacheState status) {
        PlaylistSource.Listener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        // -1 means no entry, as opposed to a saved position of 0.
        return item != null ? item.progress : -1;
    }

    public void setStatusWithProgress(String key, int progress, CacheItem.CacheState status) {
        synchronized (this) {
            CacheItem item = obtain(key);
            item.progress = progress;
            item.status = status;
        }
        // Notification happens after the synchronized block so a listener that calls back into the
        // map cannot block other threads on this lock.
        notifyStatus(key, status);
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        synchronized (this) {
            obtain(key).status = status;
        }
        notifyStatus(key, status);
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        // Unknown keys report NONE without creating an entry.
        return item != null ? item.status : CacheItem.CacheState.NONE;
    }

    public synchronized void setStored(String key, boolean stored) {
        obtain(key).persistent = stored;
    }

    public synchronized boolean isStored(String key) {
        CacheItem item = items.get(key);
        return item != null && item.persistent;
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // An empty string, never null, stands for no stored file; getFileName instead returns the
        // raw field, which may be null.
        if (item == null || item.fileName == null || item.fileName.length() == 0) {
            return "";
        }
        return new File(getDirectory(), item.fileName).getAbsolutePath();
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    public synchronized void setFileName(String key, String fileName) {
        obtain(key).fileName = fileName;
    }

    /**
     * Keeps an extension of at most five characters including the dot, and only when the dot
     * follows the last slash. Example: key ending in /track.mp3 gives audio_<millis>_<n>.mp3; key
     * ending in /a.b/track gets no extension.
     */
    public String createFileName(String key) {
        String extension = "";
        int slash = key != null ? key.lastIndexOf('/') : -1;
        int dot = key != null ? key.lastIndexOf('.') : -1;
        if (dot > slash && key.length() - dot <= 5) {
            extension = key.substring(dot);
        }
        return "audio_" + System.currentTimeMillis() + "_" + fileCounter.incrementAndGet() + extension;
    }

    /**
     * Prefers the app's external files directory and falls back to internal storage when external
     * storage is unavailable.
     */
    public String getDirectory() {
        Context context = MivorioApplication.getAppContext();
        File dir = context.getExternalFilesDir("audio_cache");
        if (dir == null) {
            dir = new File(context.getFilesDir(), "audio_cache");
        }
        return dir.getAbsolutePath();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Locks other then this; entries from other replace same-key entries here and keep their
     * place, new keys are appended, and trim may then evict and delete files. The CacheItem
     * objects become shared by both maps.
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        synchronized (other) {
            synchronized (this) {
                items.putAll(other.items);
                trim();
            }
        }
    }

    /** Writes the entries in the loader's and saver's own format. */
    public synchronized void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeUTF(item.fileName != null ? item.fileName : "");
            out.writeBoolean(item.persistent);
            out.writeInt(item.progress);
        }
        out.flush();
    }

    /**
     * Entries are put directly, skipping obtain, so no trim or file deletion happens while
     * reading. An unknown status name falls back to NONE; the stream is left open for the caller
     * to close.
     */
    public static AudioCacheMap read(InputStream stream, int capacity) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem();
            String key = in.readUTF();
            try {
                item.status = CacheItem.CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                item.status = CacheItem.CacheState.NONE;
            }
            item.fileName = in.readUTF();
            item.persistent = in.readBoolean();
            item.progress = in.readInt();
            map.items.put(key, item);
        }
        return map;
    }
}
