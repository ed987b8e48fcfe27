/*
 * On a worker thread, copies the audio file named in the intent, taken from app assets (optionally
 * under a folder) or from a file path, into the public Alarms, Notifications or Ringtones
 * directory that fits the requested type. It then adds the copy to the media store with the
 * matching flag and makes it the system default for that type. The outcome is sent as a local
 * broadcast whose action is the prefix plus "RINGTONE_SET" or "ERROR". All extras are keyed by the
 * same prefix.
 */
package com.mivorio.dev233649.app217592;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track to shared storage, adds it to the media store and makes it the default sound of
 * the given type (RingtoneManager TYPE_RINGTONE 1, TYPE_NOTIFICATION 2, TYPE_ALARM 4).
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev233649.app217592.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without a type extra the track becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "ERROR";
        try {
            // The file name is the part after the last slash, so "music/song.mp3" gives
            // "song.mp3". A uri with no slash is used whole, because -1 + 1 is 0.
            String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            // TYPE_ALARM goes to Alarms and TYPE_NOTIFICATION to Notifications; any other type
            // goes to Ringtones.
            File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
            // The result of mkdirs is not checked; if the directory cannot be made, opening the
            // output stream throws an IOException and the result is ERROR.
            dir.mkdirs();
            File target = new File(dir, name);
            // A non-empty folder is put in front of the asset path: folder "tones" and uri "a.mp3"
            // open "tones/a.mp3".
            InputStream in = item.isAsset() ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                    : new java.io.FileInputStream(item.uri);
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[16384];
                // The copy stops when read returns -1 at end of stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // For each of the three known types exactly one of these flags is true.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
            // Changing the system default needs the settings-write permission; a SecurityException
            // here is a RuntimeException and so ends in ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        Intent done = new Intent(PREFIX + result);
        // Filter matching requires every category of the intent, so receivers' filters must list
        // CATEGORY_DEFAULT as well.
        done.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
