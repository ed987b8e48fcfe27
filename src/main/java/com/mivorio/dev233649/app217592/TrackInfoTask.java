package com.mivorio.dev233649.app217592;

import android.os.AsyncTask;

/**
 * A track info lookup that hands its result to a listener.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamInfo> {
    protected final TrackInfoListener listener;

    protected TrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }
}
