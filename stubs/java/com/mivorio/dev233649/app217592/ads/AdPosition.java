/*
 * Stand-in for the ad service's placement enum.
 */
package com.mivorio.dev233649.app217592.ads;

public enum AdPosition {
    NONE
}
