/*
 * Background worker that loads one saved cache file from the app's private files into an
 * AudioCacheMap and registers it with AudioCacheService under the file's name. It then broadcasts
 * the outcome locally, echoing the file name and the merge-and-delete flag so the receiver can
 * decide what to do next.
 */
package com.mivorio.dev233649.app217592;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a cache file into a map, registers it with AudioCacheService and reports LOADED,
 * FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.mivorio.dev233649.app217592.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev233649.app217592.extra.MERGE_AND_DELETE", false);
        String result;
        // A null or empty name skips the file lookup and reports FILE_NOT_FOUND, as does a name
        // with no file behind it.
        File file = fileName != null && fileName.length() > 0 ? getFileStreamPath(fileName) : null;
        if (file == null || !file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                FileInputStream in = new FileInputStream(file);
                try {
                    // The map is read with the service's default capacity; reading itself does not
                    // trim, so a larger file keeps all its entries until the next insert.
                    AudioCacheService.putCacheMap(fileName, AudioCacheMap.read(in, AudioCacheService.getDefaultCapacity()));
                } finally {
                    // The stream is closed even when reading fails; a failed read or close still
                    // ends as ERROR.
                    in.close();
                }
                result = "LOADED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // The result word becomes the action suffix, for example FILE_NOT_FOUND gives the action
        // ending in broadcast.FILE_NOT_FOUND.
        Intent done = new Intent("com.mivorio.dev233649.app217592.AudioCacheLoader.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.mivorio.dev233649.app217592.extra.FILENAME", fileName);
        // The flag is passed back unchanged; this service neither merges nor deletes.
        done.putExtra("com.mivorio.dev233649.app217592.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
