/*
 * Holds one cache entry's mutable fields, starting in the NONE state with a blank file name and
 * progress -1, and maps each state to a display label from string resources.
 */
package com.mivorio.dev233649.app217592;

import android.content.Context;

/**
 * One entry of the audio cache: state, saved position and the stored file's name.
 */
public class CacheItem {
    public CacheState status = CacheState.NONE;
    public String fileName = "";
    public boolean persistent;
    public int progress = -1;

    public static CacheItem empty() {
        return new CacheItem();
    }

    public enum CacheState {
        /**
         * A label id of 0 marks a state with no label, so getLabel gives an empty string for NONE,
         * READY and STOPPED.
         */
        NONE(0), READY(0), QUEUED(R.string.status_queued), DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded), STREAMING(R.string.status_streaming), PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused), STOPPED(0), CANCELLED(R.string.status_cancelled), ERROR(R.string.status_error);

        private final int labelId;

        CacheState(int labelId) {
            this.labelId = labelId;
        }

        public String getLabel(Context context) {
            return labelId != 0 ? context.getString(labelId) : "";
        }
    }
}
