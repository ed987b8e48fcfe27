/*
 * Reads a track's tags in the background via readTags for the first string given to execute, with
 * setDataSource choosing the retriever overload by scheme.
 */
package com.mivorio.dev233649.app217592;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file or remote track.
 */
public class ItemInfoTask extends TrackInfoTask<String> {

    public ItemInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected void setDataSource(MediaMetadataRetriever retriever, String uri) {
        // Remote URLs use the header-map overload with no headers; anything else is treated as a
        // path.
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            retriever.setDataSource(uri, new HashMap<String, String>());
        } else {
            retriever.setDataSource(uri);
        }
    }

    @Override
    protected StreamInfo doInBackground(String... uris) {
        return readTags(uris[0]);
    }
}
