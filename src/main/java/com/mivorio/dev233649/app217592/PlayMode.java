package com.mivorio.dev233649.app217592;

/**
 * How an episode is played when it is not stored yet: streamed, or downloaded and then played.
 */
public enum PlayMode {
    STREAM, DOWNLOAD
}
