/*
 * Constants shared by the provider, the API client, the loader and the adapter: the authority, the
 * videos table name, its content URI and its column names.
 */
package com.mivorio.dev233649.app217592;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Names of the YouTube provider: its authority, the videos table and its columns.
 */
public final class YouTubeContract {

    public static final String AUTHORITY = "com.mivorio.dev233649.app217592.youtube";

    private YouTubeContract() {
    }

    public static final class Videos implements BaseColumns {
        public static final String TABLE = "videos";
        /**
         * Built from AUTHORITY and TABLE. The column names below must match those in
         * YouTubeProvider's CREATE TABLE.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);
        public static final String CHANNEL_ID = "channel_id";
        public static final String VIDEO_ID = "video_id";
        public static final String TITLE = "title";
        public static final String THUMBNAIL_URL = "thumbnail_url";
        public static final String PUBLISHED_AT = "published_at";
        public static final String LAST_UPDATE = "last_update";

        private Videos() {
        }
    }
}
