package com.mivorio.dev233649.app217592;

import android.net.Uri;

/**
 * Turns link URIs into the form their handlers take. The links of this app are taken as they are:
 * no flag selects a change a caller reads.
 */
public class UriConverter {

    /**
     * Returns uri unchanged for every flags value.
     */
    public static Uri convert(Uri uri, int flags) {
        return uri;
    }

    /**
     * Returns uri unchanged.
     */
    public static Uri toExternalUri(Uri uri) {
        return uri;
    }
}
