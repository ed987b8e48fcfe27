/*
 * Queues each start request on one worker thread, so downloads run one at a time in arrival order.
 * A CANCEL request is handled on the main thread by adding its URI to a shared set, which the
 * worker checks before it starts and after each read. Every outcome goes out as a local broadcast
 * whose action suffix names the event. After each download the worker calls stopSelf with that
 * request's start id, which ends the service only if no later start has arrived.
 */
package com.mivorio.dev233649.app217592;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files one after the other (FROM_URI to TO_PATH) and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR, each echoing the request's extras. CANCEL acts at once.
 */
public class FileDownloader extends Service {
    private static final String EXTRA = "com.mivorio.dev233649.app217592.extra.";
    private static final String BROADCAST = "com.mivorio.dev233649.app217592.FileDownloader.broadcast.";
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Synchronized because the main thread adds to it while the worker removes from it.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }
        final String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        if ("com.mivorio.dev233649.app217592.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            if (uri != null) {
                // A cancel for a queued download is seen when that download starts; a cancel for
                // the running one is seen at its next read.
                cancelled.add(uri);
            }
            return START_NOT_STICKY;
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                download(intent, uri);
                // Clears a cancel that came too late to be seen, so it cannot cancel a later
                // request for the same URI.
                cancelled.remove(uri);
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    private void broadcast(Intent request, String action, long progress, long total, String error) {
        Intent intent = new Intent(BROADCAST + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra lets receivers match the broadcast to their request, for
        // example by FROM_URI.
        intent.putExtras(request);
        if ("PROGRESS".equals(action)) {
            intent.putExtra(EXTRA + "PROGRESS_BYTES", progress);
            intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        }
        if (error != null) {
            intent.putExtra(EXTRA + "ERROR_MESSAGE", error);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void download(Intent request, String uri) {
        String path = request.getStringExtra(EXTRA + "TO_PATH");
        // remove both tests for the cancel and consumes it, so one cancel affects only one
        // request.
        if (cancelled.remove(uri)) {
            broadcast(request, "CANCELLED", 0, 0, null);
            return;
        }
        broadcast(request, "DOWNLOADING", 0, 0, null);
        File file = new File(path);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcast(request, "ERROR", 0, 0, "HTTP " + code + " " + uri);
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null) {
                for (String mime : refused) {
                    // Only the response type is lowercased, so refused entries must be lowercase
                    // prefixes; "audio/" refuses "Audio/MPEG".
                    if (type.toLowerCase().startsWith(mime)) {
                        broadcast(request, "ERROR", 0, 0, type);
                        return;
                    }
                }
            }
            // getContentLength gives -1 when the length is unknown, so total is 0 in that case.
            long total = Math.max(connection.getContentLength(), 0);
            file.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            long done = 0;
            try {
                byte[] buffer = new byte[16384];
                // Each read is up to 16 KiB and sends one PROGRESS broadcast, so a 1 MiB file
                // sends at least 64.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (cancelled.remove(uri)) {
                        out.close();
                        // The partial file is removed so that a cancelled download leaves no
                        // truncated copy behind.
                        file.delete();
                        broadcast(request, "CANCELLED", 0, 0, null);
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    broadcast(request, "PROGRESS", done, total, null);
                }
            } finally {
                out.close();
                in.close();
            }
            broadcast(request, "DOWNLOADED", 0, 0, null);
        } catch (IOException e) {
            // Any I/O failure, including one while opening or writing the file, removes what was
            // written and reports the exception text.
            file.delete();
            broadcast(request, "ERROR", 0, 0, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }
}
