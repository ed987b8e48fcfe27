/*
 * Background worker for one action: mark a finished download as stored in the cache map for a
 * given file name, then save that file. It uses the map AudioCacheService holds when there is one,
 * else the map read from disk, else a new empty one. The service runs in the foreground while
 * working and broadcasts SAVED with the download's path and autoplay extras, or ERROR.
 */
package com.mivorio.dev233649.app217592;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Marks a finished download as stored in the map of another cache file than the current one,
 * saves that file and reports SAVED (with the download's autoplay extras) or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or a null intent, is dropped without a broadcast.
        if (intent == null || !"com.mivorio.dev233649.app217592.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.mivorio.dev233649.app217592.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev233649.app217592.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev233649.app217592.extra.PATH");
        boolean saved = false;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            File file = getFileStreamPath(fileName);
            // A map read from the file is not registered with AudioCacheService and has no
            // listeners, so status changes on it notify nobody.
            if (map == null && file.exists()) {
                FileInputStream in = new FileInputStream(file);
                try {
                    map = AudioCacheMap.read(in, AudioCacheService.getDefaultCapacity());
                } finally {
                    in.close();
                }
            } else if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            }
            // The stored flag is set before the status so a status listener on a registered map
            // already sees the item as stored.
            map.setStored(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // Only the file name is kept; getFilePath later resolves it under the cache directory,
            // not the path's own folder.
            map.setFileName(key, new File(path).getName());
            saved = AudioCacheSaver.save(this, fileName, map);
        } catch (IOException e) {
            saved = false;
        }
        Intent done = new Intent("com.mivorio.dev233649.app217592.AudioCacheUpdater.broadcast." + (saved ? "SAVED" : "ERROR"));
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.mivorio.dev233649.app217592.extra.KEY", key);
        // Path and autoplay details are sent only on success so a receiver can start playback of
        // the new file.
        if (saved) {
            done.putExtra("com.mivorio.dev233649.app217592.extra.PATH", path);
            done.putExtra("com.mivorio.dev233649.app217592.extra.AUTOPLAY", intent.getBooleanExtra("com.mivorio.dev233649.app217592.extra.AUTOPLAY", false));
            done.putExtra("com.mivorio.dev233649.app217592.extra.AUTOPLAY_INTENT", (android.os.Parcelable) intent.getParcelableExtra("com.mivorio.dev233649.app217592.extra.AUTOPLAY_INTENT"));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
