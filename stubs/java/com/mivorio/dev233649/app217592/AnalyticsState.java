/*
 * Stand-in for the analytics service's state: analytics are never collected here.
 */
package com.mivorio.dev233649.app217592;

public class AnalyticsState {

    public static boolean isEnabled() {
        return false;
    }
}
