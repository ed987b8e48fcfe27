package com.mivorio.dev233649.app217592;

import android.net.Uri;

/**
 * Tells the kinds of URI apart and turns them into what their handlers take.
 */
public class UriUtils {

    /**
     * True only for the app's own scheme; a URI with no scheme gives false.
     */
    public static boolean isAppUri(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    public static String getDisplayUrl(Uri uri) {
        return uri.toString();
    }

    public static Uri toDialUri(Uri uri) {
        return uri;
    }

    /**
     * Web and file URIs count as internal; a relative URI, whose scheme is null, does not.
     */
    public static boolean isInternalUri(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme);
    }

    public static String formatUrl(String url) {
        return url;
    }
}
