package com.mivorio.dev233649.app217592;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a track bundled in the app's assets.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    static StreamInfo readTags(MediaMetadataRetriever retriever) {
        StreamInfo info = new StreamInfo();
        info.title = StreamInfo.orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        info.name = info.title;
        info.artist = StreamInfo.orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
        info.album = StreamInfo.orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
        info.year = StreamInfo.orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        return info;
    }

    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            StreamInfo info = readTags(retriever);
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
