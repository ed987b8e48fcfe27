/*
 * Stores one boolean in the default shared preferences: setEuCountry writes it and isRestricted
 * reads it. isEuCountry never touches storage; callers test a code against the list and store the
 * result themselves.
 */
package com.mivorio.dev233649.app217592;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.List;

/**
 * Keeps whether the device is in the EU, where push notifications stay off.
 */
public class ConsentStore {

    private static final String EU_COUNTRY_KEY = "eu_country";
    private static final List<String> EU_COUNTRIES = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE",
            "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES",
            "SE", "IS", "LI", "NO");

    public static boolean isEuCountry(String consent) {
        // Matching is exact and case-sensitive, so "DE" is found but "de" is not.
        return EU_COUNTRIES.contains(consent);
    }

    public static void setEuCountry(Context context, boolean euCountry) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(EU_COUNTRY_KEY, euCountry).apply();
    }

    public static boolean isRestricted(Context context) {
        // Gives false until setEuCountry has been called.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(EU_COUNTRY_KEY, false);
    }
}
