package com.mivorio.dev233649.app217592;

/**
 * Timestamps as the YouTube service stores them: milliseconds since the epoch, as text.
 */
public class TimeUtils {

    /**
     * Wall-clock time, so it jumps whenever the device clock is changed.
     */
    public static String currentTimestamp() {
        return String.valueOf(System.currentTimeMillis());
    }
}
