/*
 * Constants for fastlane. The url is read from HighwayConfig only once, when this class is
 * initialized, and stays fixed after that. keyEvent("abc") gives "dralatec.fastlane.events.abc".
 */
package com.dralatec.store.fastlane;

import com.dralatec.store.HighwayConfig;

/**
 * Constants for fastlane: its url and the key-value keys of cached events.
 */
public class FastlaneConfig {

    /**
     * The url for highway fastlane.
     */
    public static final String FASTLANE_URL = HighwayConfig.getHighwayUrl() + "fastlane";

    /**
     * The key-value key of a cached event; keyEvent("*") matches all of them.
     */
    public static String keyEvent(String id) {
        return "dralatec.fastlane.events." + id;
    }
}
