package com.dralatec.store.hotlanes;

import com.dralatec.store.HighwayConfig;

/**
 * Constants for hotlanes. You can use this class to get
 * the hotlanes url or to get a bunch of "Last Update"
 * keys.
 */
public class HotlanesConfig {

    /**
     * The url for highway hotlanes.
     */
    public static final String HOTLANES_URL = HighwayConfig.getHighwayUrl() + "hotlanes";

    /**
     * This key is for database usage.
     * The value of this key indicates the last update of the assets.
     */
    public static final String KEY_ASSETS_UPADTE = "assets_last_update";

    /**
     * This key is for database usage.
     * The value of this key indicates the last update of the metadata.
     */
    public static final String KEY_METADATA_UPADTE = "metadata_last_update";


}
