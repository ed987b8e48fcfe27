package com.mivorio.dev233649.app217592;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Setup hook for preference screens; they need nothing beyond their XML.
 */
public class PreferenceHelper {

    /**
     * Does nothing; the fragment stays as its XML built it.
     */
    public static void setUp(PreferenceFragmentCompat fragment) {
    }
}
