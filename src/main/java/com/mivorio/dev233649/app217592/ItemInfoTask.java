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
    protected StreamInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uris[0].startsWith("http://") || uris[0].startsWith("https://")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            StreamInfo info = AssetInfoTask.readTags(retriever);
            listener.onInfoReady(info);
            return info;
        } catch (RuntimeException e) {
            listener.onInfoError("", -2);
            return StreamInfo.empty();
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // released already
            }
        }
    }
}
