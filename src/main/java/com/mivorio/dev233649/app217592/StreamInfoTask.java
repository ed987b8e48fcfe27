/*
 * Fetches a stream server's status page from the stream's scheme and host, strips the HTML tags
 * and splits the rest into seven comma-separated fields. The first six fields are parsed as
 * listener count, status, peak, max, unique listeners and bitrate, and the seventh becomes the
 * name. The result goes to the listener from the background thread and is also returned.
 */
package com.mivorio.dev233649.app217592;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream server's status page (/7.html: "current,status,peak,max,unique,bitrate,song").
 * A page that is not such a status line is passed to onInfoError with -1 (unreadable) or -3 (no
 * answer).
 */
public class StreamInfoTask extends TrackInfoTask<String> {

    public StreamInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(String... uris) {
        String page = "";
        try {
            Uri uri = Uri.parse(uris[0]);
            URL url = new URL(uri.getScheme() + "://" + uri.getAuthority() + "/7.html");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                page = Playlist.readAll(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Here page is still "" unless reading had finished before the failure.
            listener.onInfoError(page, -3);
            return StreamInfo.empty();
        }
        // "<body>5,1,10,100,4,128,Song</body>" becomes "5,1,10,100,4,128,Song".
        String body = page.replaceAll("<[^>]*>", "").trim();
        // The limit of 7 keeps commas inside the song name within fields[6]. Fewer fields throw an
        // index error and a non-number throws NumberFormatException; both end in code -1.
        String[] fields = body.split(",", 7);
        try {
            StreamInfo info = new StreamInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            // The second field, the server status, is stored in online.
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.name = StreamInfo.orEmpty(fields[6]);
            listener.onInfoReady(info);
            return info;
        } catch (RuntimeException e) {
            listener.onInfoError(page, -1);
            return StreamInfo.empty();
        }
    }
}
