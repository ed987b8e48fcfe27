/*
 * Holds an ordered list of tracks with a cursor, currentIndex, where -1 means no current track,
 * along with display fields and the repeat and shuffle settings. PlaylistBuilder assembles a
 * playlist from parallel string-array resources, or from Expander, which fetches each podcast
 * entry's RSS feed and adds that feed's episodes in place of the entry. PlaylistLoader writes a
 * playlist to a private JSON file and reads it back into a new instance. The nested types share
 * the entry helper and reach the private items list directly.
 */
package com.mivorio.dev233649.app217592;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The tracks a player screen offers, with the current track and the play modes.
 */
public class Playlist {
    /**
     * isSameSourceAs compares playlists by this; build uses the name when no id was given.
     */
    public String id;
    public String name;
    public String audioFolder;
    public String author;
    public String imageUrl;
    public String description;
    public String link;
    public String activityClassName;
    /**
     * build fills this with the part of the name before its first '/'; it stays empty when the
     * name is null.
     */
    public String activityName = "";
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public PlaylistKind kind = PlaylistKind.MANUAL;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 stands for no current track; setCurrentIndex stores -1 for any index outside 0..size-1.
     */
    private int currentIndex = -1;

    public enum PlaylistKind { MANUAL }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum AdvanceType { MANUAL }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Example: with 3 items, setCurrentIndex(5) stores -1, not 2.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when currentIndex is -1 as well.
        return index != -1 && index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int size() {
        return items.size();
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        // A null uri matches nothing and returns -1; otherwise the first item with an equal uri
        // wins.
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public String uriAt(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isSameSourceAs(Playlist other) {
        // Both sides need the same non-null id, so two playlists with null ids never match.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isIdenticalTo(Object other) {
        return this == other;
    }

    public boolean movePrevious() {
        // Stepping back from 0 or from -1 succeeds only under ALL_TRACKS, which wraps to the last
        // item: with 3 items, index 0 becomes 2.
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        // The shuffle mode and ONE_TRACK are not consulted here; only ALL_TRACKS wraps.
        if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
            return true;
        }
        return false;
    }

    public boolean moveNext(AdvanceType type) {
        // From -1 this moves to 0 when there are items; from the last index it fails unless
        // ALL_TRACKS wraps to 0. The advance type is not used.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    public static void beginSync() {
    }

    /** True when an entry of the track arrays is a podcast feed to expand. */
    public static boolean isExpandable(Context context, int typesId, int filesId) {
        // Only types decides the answer; files just bounds the loop, so entries beyond the shorter
        // array are not checked.
        String[] types = context.getResources().getStringArray(typesId);
        String[] files = context.getResources().getStringArray(filesId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            // The comparison is against the constant's name, so the resource must spell it
            // exactly.
            if (AudioItem.TrackType.PODCAST.name().equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects fields and items, then copies them into a new Playlist in build; Expander sets the
     * package-private fields directly.
     */
    public static class PlaylistBuilder {
        public String name;
        public String detailActivityClass;
        public PlaylistKind kind = PlaylistKind.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        String id;
        String audioFolder;
        String author;
        String imageUrl;
        String description;
        String link;
        /**
         * build copies these references into the playlist, so items added to the builder later do
         * not reach a playlist already built.
         */
        final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Expander sets this so that an expansion yielding no items builds null instead of an
         * empty playlist.
         */
        boolean nullWhenEmpty;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder fromResources(Context context, int files, int titles, int descriptions, int types) {
            // The files array sets the item count; shorter title, description or type arrays fall
            // back to defaults in entry.
            String[] fileArray = context.getResources().getStringArray(files);
            String[] titleArray = context.getResources().getStringArray(titles);
            String[] descriptionArray = context.getResources().getStringArray(descriptions);
            String[] typeArray = context.getResources().getStringArray(types);
            for (int i = 0; i < fileArray.length; i++) {
                // Appends to any items already collected, so a second call adds a second run of
                // entries.
                items.add(entry(fileArray, titleArray, descriptionArray, typeArray, i));
            }
            return this;
        }

        public Playlist build() {
            if (nullWhenEmpty && items.isEmpty()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.name = name;
            // Without an explicit id the name serves as id, so playlists with the same name count
            // as the same source.
            playlist.id = id != null ? id : name;
            playlist.audioFolder = audioFolder;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.description = description;
            playlist.link = link;
            playlist.kind = kind;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = detailActivityClass;
            if (name != null) {
                // Example: the name "Talks/Season 2" gives activityName "Talks"; a name with no
                // '/' is used whole.
                playlist.activityName = name.indexOf('/') >= 0 ? name.substring(0, name.indexOf('/')) : name;
            }
            playlist.items.addAll(items);
            return playlist;
        }
    }

    /**
     * Builds item i from parallel arrays: files must have index i, missing titles and descriptions
     * become empty strings and a missing type becomes FILE. A type string that names no TrackType
     * makes valueOf throw IllegalArgumentException.
     */
    static AudioItem entry(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
        AudioItem item = new AudioItem();
        item.uri = files[i];
        item.title = i < titles.length ? titles[i] : "";
        item.description = i < descriptions.length ? descriptions[i] : "";
        item.trackType = i < types.length ? AudioItem.TrackType.valueOf(types[i]) : AudioItem.TrackType.FILE;
        return item;
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files.
     */
    public static class PlaylistLoader {
        /**
         * load and save set RUNNING, then DONE or, on a JSON failure, ERROR; PENDING is the
         * starting value and neither method sets CANCELLED.
         */
        public enum LoadState { PENDING, RUNNING, DONE, ERROR, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;
        /**
         * load sets this from the file's savedAt field; save does not update it.
         */
        public long timestampMillis;
        private Playlist playlist;
        /**
         * load assigns this before checking savedAt, so a file lacking only savedAt still reads
         * back through readPlaylist despite ERROR.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        /**
         * save reads from this playlist, so it must not be null when save runs.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String file) throws IOException {
            state = LoadState.RUNNING;
            FileInputStream in = context.openFileInput(file);
            try {
                json = new JSONObject(readAll(new InputStreamReader(in, "UTF-8")));
                // A file without savedAt throws JSONException here and ends in ERROR.
                timestampMillis = json.getLong("savedAt");
                // DONE is set only when nothing changed the state during the read, so a CANCELLED
                // written to the public field meanwhile is kept.
                if (state == LoadState.RUNNING) {
                    state = LoadState.DONE;
                }
            } catch (JSONException e) {
                state = LoadState.ERROR;
            } finally {
                in.close();
            }
        }

        public Playlist readPlaylist(Context context) {
            // Null comes back when no file text has been parsed into JSON.
            if (json == null) {
                return null;
            }
            Playlist result = new Playlist();
            // JSONObject.put drops a key whose value is null, so fields saved as null come back
            // through the null fallback.
            result.id = json.optString("id", null);
            result.name = json.optString("name", null);
            result.audioFolder = json.optString("audioFolder", null);
            result.author = json.optString("author", null);
            result.imageUrl = json.optString("imageUrl", null);
            result.description = json.optString("description", null);
            result.link = json.optString("link", null);
            result.activityClassName = json.optString("activityClassName", null);
            result.activityName = json.optString("activityName", "");
            // Missing keys use the defaults; a stored name that is no constant makes valueOf throw
            // IllegalArgumentException.
            result.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            result.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            JSONArray array = json.optJSONArray("items");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                AudioItem item = new AudioItem();
                item.title = o.optString("title", null);
                item.description = o.optString("description", null);
                item.uri = o.optString("uri", null);
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.pubDate = o.optString("pubDate", null);
                // A missing duration reads as 0, and a missing trackType defaults to REMOTE, not
                // the FILE that entry uses.
                item.duration = o.optInt("duration");
                item.trackType = AudioItem.TrackType.valueOf(o.optString("trackType", AudioItem.TrackType.REMOTE.name()));
                result.items.add(item);
            }
            // Goes through setCurrentIndex, so a stored index beyond the loaded items becomes -1.
            result.setCurrentIndex(json.optInt("currentIndex", -1));
            return result;
        }

        public void save(Context context, String file) throws IOException {
            state = LoadState.RUNNING;
            try {
                JSONObject o = new JSONObject();
                // The save time is stored so that a later load can report it in timestampMillis.
                o.put("savedAt", System.currentTimeMillis());
                o.put("id", playlist.id);
                o.put("name", playlist.name);
                o.put("audioFolder", playlist.audioFolder);
                o.put("author", playlist.author);
                o.put("imageUrl", playlist.imageUrl);
                o.put("description", playlist.description);
                o.put("link", playlist.link);
                o.put("activityClassName", playlist.activityClassName);
                o.put("activityName", playlist.activityName);
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject i = new JSONObject();
                    i.put("title", item.title);
                    i.put("description", item.description);
                    i.put("uri", item.uri);
                    i.put("artist", item.artist);
                    i.put("album", item.album);
                    i.put("pubDate", item.pubDate);
                    i.put("duration", item.duration);
                    i.put("trackType", item.trackType.name());
                    array.put(i);
                }
                o.put("items", array);
                // MODE_PRIVATE replaces any earlier file of that name instead of appending.
                Writer out = new OutputStreamWriter(context.openFileOutput(file, Context.MODE_PRIVATE), "UTF-8");
                try {
                    out.write(o.toString());
                } finally {
                    out.close();
                }
                // DONE is set only after the writer has been closed.
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.ERROR;
                // JSON failures reach the caller as an IOException carrying the cause.
                throw new IOException(e);
            }
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasError() {
            return state == LoadState.ERROR;
        }
    }

    /**
     * Turns the track arrays into a playlist, fetching and reading each podcast feed (RSS 2.0).
     * Runs on the caller's worker thread.
     */
    public static class Expander {
        /**
         * Channel metadata, filled from the first feed that supplies each value and then copied
         * into the builder; values set before expand are kept.
         */
        public String author;
        public String imageUrl;
        public String description;
        public String link;
        private final String id;
        private final String name;
        /**
         * Volatile, so cancel called on another thread is seen by expand and readFeed at their
         * next check.
         */
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean done;

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Set before any work, so isPending turns false as soon as expansion starts.
            running = true;
            PlaylistBuilder builder = new PlaylistBuilder(null);
            builder.id = id;
            builder.name = name;
            builder.nullWhenEmpty = true;
            // Cancellation is checked before each entry; entries after a cancel are skipped, but
            // the builder is still returned.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem entry = entry(files, titles, descriptions, types, i);
                if (entry.trackType == AudioItem.TrackType.PODCAST) {
                    try {
                        // A podcast entry is replaced by its feed's episodes; the entry itself is
                        // not added.
                        readFeed(entry.uri, builder.items);
                    } catch (IOException e) {
                        // A failed feed is logged and skipped, and the remaining entries are still
                        // processed.
                        e.printStackTrace();
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    }
                } else {
                    builder.items.add(entry);
                }
            }
            // Copied after every feed has been read, because readFeed fills these fields.
            builder.author = author;
            builder.imageUrl = imageUrl;
            builder.description = description;
            builder.link = link;
            running = false;
            done = true;
            return builder;
        }

        /**
         * Parses one RSS 2.0 feed with a pull parser: each item element becomes a REMOTE
         * AudioItem, kept only if it has an enclosure URL, while channel-level elements fill the
         * shared metadata fields. Episodes collect in a local list and are appended to items at
         * the end, each taking the channel title as album.
         */
        private void readFeed(String feedUrl, List<AudioItem> items) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try {
                // Any status other than 200, redirects included, returns without adding items.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return;
                }
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser detect the encoding from the document.
                parser.setInput(in, null);
                List<AudioItem> feedItems = new ArrayList<AudioItem>();
                String channelTitle = null;
                String channelAuthor = null;
                AudioItem item = null;
                boolean inImage = false;
                // The cancel flag is checked on each event; a cancel mid-feed ends the loop
                // normally, so episodes parsed so far are still added below.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        // Rebuilds the qualified name so namespaced tags such as itunes:author
                        // compare in their prefixed form.
                        String tag = parser.getPrefix() != null ? parser.getPrefix() + ":" + parser.getName() : parser.getName();
                        if ("item".equals(tag)) {
                            item = new AudioItem();
                            item.trackType = AudioItem.TrackType.REMOTE;
                        } else if ("image".equals(tag)) {
                            inImage = true;
                        } else if ("enclosure".equals(tag) && item != null) {
                            item.uri = parser.getAttributeValue(null, "url");
                        } else if ("itunes:image".equals(tag) && item == null && imageUrl == null) {
                            imageUrl = parser.getAttributeValue(null, "href");
                        } else if (item != null) {
                            // nextText leaves the parser on the element's end tag, which the
                            // loop's next call then steps past.
                            if ("title".equals(tag)) item.title = parser.nextText().trim();
                            else if ("description".equals(tag)) item.description = parser.nextText().trim();
                            else if ("pubDate".equals(tag)) item.pubDate = parser.nextText().trim();
                            else if ("itunes:author".equals(tag)) item.artist = parser.nextText().trim();
                            else if ("itunes:duration".equals(tag)) item.duration = parseDuration(parser.nextText());
                        } else if (inImage) {
                            // Inside image only url is read, so the image's own title does not
                            // overwrite channelTitle.
                            if ("url".equals(tag) && imageUrl == null) imageUrl = parser.nextText().trim();
                        } else if ("title".equals(tag)) {
                            // The last channel-level title wins, while description and link keep
                            // the first value seen across all feeds.
                            channelTitle = parser.nextText().trim();
                        } else if ("description".equals(tag)) {
                            String text = parser.nextText().trim();
                            if (description == null) description = text;
                        } else if ("link".equals(tag)) {
                            String text = parser.nextText().trim();
                            if (link == null) link = text;
                        } else if ("itunes:author".equals(tag)) {
                            channelAuthor = parser.nextText().trim();
                        }
                    } else if (event == XmlPullParser.END_TAG) {
                        // End tags compare by bare name, which is enough for the unprefixed item
                        // and image elements.
                        if ("item".equals(parser.getName()) && item != null) {
                            // Items without a non-empty enclosure URL are dropped.
                            if (item.uri != null && item.uri.length() > 0) {
                                feedItems.add(item);
                            }
                            item = null;
                        } else if ("image".equals(parser.getName())) {
                            inImage = false;
                        }
                    }
                }
                for (AudioItem feedItem : feedItems) {
                    if (feedItem.artist == null) feedItem.artist = channelAuthor;
                    // Album always becomes the channel title, replacing any value; artist falls
                    // back to the channel author only when the item had none.
                    feedItem.album = channelTitle;
                }
                // author is shared across feeds, so the first feed that names an author sets it.
                if (author == null) author = channelAuthor;
                items.addAll(feedItems);
            } finally {
                // Disconnects on every path, including the early return and parse errors.
                connection.disconnect();
            }
        }

        /** Seconds from "s", "m:ss" or "h:mm:ss"; 0 when unreadable. */
        static int parseDuration(String text) {
            int seconds = 0;
            try {
                // Each colon-separated part multiplies the total so far by 60: "1:02:03" gives
                // (1*60+2)*60+3 = 3723 and "45" gives 45; any non-numeric part yields 0.
                for (String part : text.trim().split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }

        public void cancel() {
            // expand and readFeed read this flag and stop at their next check.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // False once expand has started, finished or been cancelled.
            return !running && !done && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }

    static String readAll(Reader reader) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buffer = new char[4096];
        // Reads chunks of up to 4096 chars until read reports the end of the stream with -1.
        for (int n; (n = reader.read(buffer)) > 0; ) {
            sb.append(buffer, 0, n);
        }
        return sb.toString();
    }
}
