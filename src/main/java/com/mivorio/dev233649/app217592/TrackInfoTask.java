package com.mivorio.dev233649.app217592;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A track info lookup that hands its result to a listener.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamInfo> {
    protected final TrackInfoListener listener;

    protected TrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    /** Points the retriever at the track, for readTags; the tag lookups override it. */
    protected void setDataSource(MediaMetadataRetriever retriever, P source) {
    }

    /** Reads the track's tags and reports them, or an error, to the listener. */
    protected StreamInfo readTags(P source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A source that cannot be opened throws a RuntimeException, which is reported as -2
            // with empty text.
            setDataSource(retriever, source);
            StreamInfo info = new StreamInfo();
            info.title = StreamInfo.orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
            // The name copies the title, so a file shows its title where a stream would show its
            // song.
            info.name = info.title;
            info.artist = StreamInfo.orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
            info.album = StreamInfo.orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
            info.year = StreamInfo.orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
            // The listener is called on the background thread.
            listener.onInfoReady(info);
            return info;
        } catch (RuntimeException e) {
            listener.onInfoError("", -2);
            return StreamInfo.empty();
        } finally {
            try {
                // Released on every path. A release that throws is ignored.
                retriever.release();
            } catch (Exception e) {
                // released already
            }
        }
    }
}
