/*
 * Background worker that writes the map AudioCacheService holds for a given file name back to that
 * file in the app's private storage. Each start puts the service in the foreground with a
 * low-importance notification, and the outcome is broadcast locally with the file name. Its static
 * helpers for the notification and the write are shared with AudioCacheUpdater.
 */
package com.mivorio.dev233649.app217592;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the registered map of a cache file (FILENAME) and reports SAVED or ERROR. Started as a
 * foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The foreground notification the cache services show while they write. */
    static void startForeground(Service service) {
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; creating the same channel again leaves
        // it in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("audio_cache",
                    service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .build();
        // Called from onStartCommand, so the service is in the foreground before any queued work
        // runs.
        service.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Overwrites the whole file in private mode; any IOException while opening, writing or closing
     * returns false instead of throwing.
     */
    static boolean save(Context context, String fileName, AudioCacheMap map) {
        try {
            FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                map.write(out);
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before super so the foreground notification is shown before the intent is queued
        // for onHandleIntent.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.mivorio.dev233649.app217592.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // No registered map means nothing is written and ERROR is reported.
        boolean saved = map != null && save(this, fileName, map);
        Intent done = new Intent("com.mivorio.dev233649.app217592.AudioCacheSaver.broadcast." + (saved ? "SAVED" : "ERROR"));
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.mivorio.dev233649.app217592.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    @Override
    public void onDestroy() {
        // Passing true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }
}
