/*
 * Supplies the asset descriptor as the retriever's data source and reads tags on the background
 * thread through the base task's readTags.
 */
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

    @Override
    protected void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor file) {
        // An asset descriptor can be a region of a larger file, so the offset and length limit the
        // read to the track's own bytes.
        retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
    }

    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor passed in is read; any others are ignored.
        return readTags(files[0]);
    }
}
