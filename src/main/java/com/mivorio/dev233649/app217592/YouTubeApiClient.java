/*
 * Fetches YouTube Data API JSON over HttpURLConnection and writes each video of a page as a row of
 * the provider's videos table. A channels list is first resolved to its uploads playlist and then
 * read like a playlistItems list. Search lists keep the video id in a different place, which is
 * why both go through loadPage with a flag. A failed request or a missing uploads playlist makes a
 * load return false and leaves a readable message in errorMessage. The network calls block the
 * calling thread, so they must not run on the Android main thread.
 */
package com.mivorio.dev233649.app217592;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.mivorio.dev233649.app217592.YouTubeContract.Videos;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads one page of a YouTube Data API v3 list (channels, playlistItems, search) into the videos
 * table. The next page's token is kept per channel in shared preferences.
 */
public class YouTubeApiClient {

    private static final String PAGE_TOKENS = "com.mivorio.dev233649.app217592.YouTubePageTokens";
    private static final int ERROR_IO = 52;
    private static final int ERROR_JSON = 53;
    private static final int ERROR_NO_UPLOADS = 54;

    private final Context context;
    public String apiKey;
    /**
     * Starts as the message for code 0 and is overwritten by setError. The code is the HTTP status
     * for a non-200 answer, otherwise one of the ERROR_ constants.
     */
    public String errorMessage;

    public YouTubeApiClient(Context context) {
        this.context = context;
        String key = context.getString(R.string.youtube_api_key);
        // An empty key resource is kept as null.
        apiKey = key.isEmpty() ? null : key;
        errorMessage = context.getString(R.string.youtube_load_error, 0);
    }

    public void setError(int code) {
        errorMessage = context.getString(R.string.youtube_load_error, code);
    }

    public boolean loadPlaylistItems(Uri uri, long channelId, ContentResolver cr, boolean nextPage) {
        return loadPage(uri, channelId, cr, nextPage, false);
    }

    public boolean loadSearch(Uri uri, long channelId, ContentResolver cr, boolean nextPage) {
        return loadPage(uri, channelId, cr, nextPage, true);
    }

    /** Looks up the channel's uploads playlist, then loads it as a playlistItems list. */
    public boolean loadChannels(Uri uri, long channelId, ContentResolver cr, boolean nextPage) {
        // The caller's channels URI is sent as is, with only the key added. It must already ask
        // for the part that holds contentDetails, or the lookup below ends in ERROR_NO_UPLOADS.
        JSONObject channels = get(uri.buildUpon().appendQueryParameter("key", apiKey).build());
        if (channels == null) {
            return false;
        }
        JSONArray items = channels.optJSONArray("items");
        // A missing step anywhere on the path items[0].contentDetails.relatedPlaylists.uploads
        // leaves uploads null.
        JSONObject first = items != null ? items.optJSONObject(0) : null;
        JSONObject details = first == null ? null : first.optJSONObject("contentDetails");
        JSONObject related = details == null ? null : details.optJSONObject("relatedPlaylists");
        String uploads = related == null ? null : related.optString("uploads", null);
        if (uploads == null) {
            setError(ERROR_NO_UPLOADS);
            return false;
        }
        String path = uri.getPath();
        // The last path segment is swapped, so "/youtube/v3/channels" becomes
        // "/youtube/v3/playlistItems". The old query is cleared, so only part, playlistId, an
        // optional maxResults and the key added by loadPage are sent.
        Uri.Builder playlist = uri.buildUpon().clearQuery()
                .path(path.substring(0, path.lastIndexOf('/') + 1) + "playlistItems")
                .appendQueryParameter("part", "snippet").appendQueryParameter("playlistId", uploads);
        String maxResults = uri.getQueryParameter("maxResults");
        if (maxResults != null) {
            playlist.appendQueryParameter("maxResults", maxResults);
        }
        // Loaded under the same channel id, so its page token is the one a later next-page call
        // reads.
        return loadPage(playlist.build(), channelId, cr, nextPage, false);
    }

    private boolean loadPage(Uri uri, long channelId, ContentResolver cr, boolean nextPage, boolean search) {
        SharedPreferences tokens = context.getSharedPreferences(PAGE_TOKENS, Context.MODE_PRIVATE);
        String key = String.valueOf(channelId);
        Uri.Builder request = uri.buildUpon().appendQueryParameter("key", apiKey);
        if (nextPage) {
            String token = tokens.getString(key, null);
            // With no stored token there are no more pages, so the call counts as a success
            // without making a request.
            if (token == null) {
                return true;
            }
            request.appendQueryParameter("pageToken", token);
        }
        // A first-page request sends no pageToken, even if one is stored.
        JSONObject page = get(request.build());
        if (page == null) {
            return false;
        }
        JSONArray items = page.optJSONArray("items");
        // Search results keep the id in item.id and playlist items in snippet.resourceId. Entries
        // with no videoId, such as non-video search hits, or with no snippet are skipped.
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            JSONObject snippet = item.optJSONObject("snippet");
            JSONObject idHolder = search ? item.optJSONObject("id")
                    : snippet == null ? null : snippet.optJSONObject("resourceId");
            String videoId = idHolder == null ? null : idHolder.optString("videoId", null);
            if (videoId == null || snippet == null) {
                continue;
            }
            ContentValues values = new ContentValues();
            values.put(Videos.CHANNEL_ID, channelId);
            values.put(Videos.VIDEO_ID, videoId);
            values.put(Videos.TITLE, snippet.optString("title"));
            values.put(Videos.THUMBNAIL_URL, thumbnailUrl(snippet.optJSONObject("thumbnails")));
            values.put(Videos.PUBLISHED_AT, snippet.optString("publishedAt"));
            values.put(Videos.LAST_UPDATE, TimeUtils.currentTimestamp());
            // The provider's table replaces any row with the same channel_id and video_id, so a
            // reloaded video is updated rather than duplicated and gets a fresh last_update.
            cr.insert(Videos.CONTENT_URI, values);
        }
        // A first-page load also resets the token, so the next page always follows the page just
        // read. When the answer has no token the key is removed, and later next-page calls stop at
        // the check above.
        String nextToken = page.optString("nextPageToken", null);
        if (nextToken != null) {
            // commit writes synchronously, so the token is stored before this method returns.
            tokens.edit().putString(key, nextToken).commit();
        } else {
            tokens.edit().remove(key).commit();
        }
        return true;
    }

    private static String thumbnailUrl(JSONObject thumbnails) {
        if (thumbnails == null) {
            return null;
        }
        // The medium thumbnail is preferred, then default. With neither, or with no url in the
        // chosen one, the column gets null.
        JSONObject thumbnail = thumbnails.optJSONObject("medium");
        if (thumbnail == null) {
            thumbnail = thumbnails.optJSONObject("default");
        }
        return thumbnail == null ? null : thumbnail.optString("url", null);
    }

    /** The JSON answer of a GET; null after setting the error on an HTTP, I/O or JSON failure. */
    private JSONObject get(Uri uri) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            int status = connection.getResponseCode();
            // The status becomes the error code: a 403 answer gives the message for 403.
            if (status != HttpURLConnection.HTTP_OK) {
                setError(status);
                return null;
            }
            return new JSONObject(read(connection.getInputStream()));
        } catch (IOException e) {
            setError(ERROR_IO);
            return null;
        } catch (JSONException e) {
            setError(ERROR_JSON);
            return null;
        } finally {
            // Disconnect runs on every path, including the early return for a non-200 status.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads in 8 KB chunks until the end of the stream. The body is decoded as UTF-8 only
            // once the stream is fully read, so multi-byte characters split across chunks stay
            // intact.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
