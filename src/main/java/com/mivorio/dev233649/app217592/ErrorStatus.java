package com.mivorio.dev233649.app217592;

/**
 * Status of a playlist manager, kept in its preferences and sent with its broadcasts.
 */
public enum ErrorStatus {
    /**
     * Load, expand and save each have in-progress, done, error and cancelled values.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
