package com.mivorio.dev233649.app217592;

/**
 * Receives the result of a track info lookup; may be called off the main thread.
 */
public interface TrackInfoListener {
    void onInfoReady(StreamInfo info);

    /**
     * errorCode is -1 for an unreadable status page, -2 for unreadable tags, -3 for no answer.
     * html may be empty.
     */
    void onInfoError(String html, int errorCode);
}
