/*
 * Resolves the Highway server URL once per process. The first getHighwayUrl call reads the
 * "II#PHW9" preference, defaulting to HIGHWAY_URL, and caches it in a static field. Because that
 * field is never cleared, a later write of the same preference, such as DrivewayMessenger's
 * change_highway_url handling, is seen only by a new process.
 */
package com.dralatec.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dralatec.store.data.ObscuredSharedPreferences;

public class HighwayConfig {
    // Default Highway server URL, used when no other URL was stored in the preferences.
    public static final String HIGHWAY_URL = "https://highway.example/";

    public static final boolean DRALATEC_SF = true;

    /**
     * Empty means not read yet; a stored empty string is also treated as unread, so it is re-read
     * on every call.
     */
    private static String cachedHwUrl = "";

    /**
     * Get the sharedPreferences highwayUrl.
     * @return highwayUrl.
     * @see com.dralatec.store.HighwayConfig
     */
    public static String getHighwayUrl() {
        if (!TextUtils.isEmpty(cachedHwUrl)) {
            // already read preference.
            return cachedHwUrl;
        }

        SharedPreferences prefs = DralatecApp.getAppContext().getSharedPreferences("store.prefs", Context.MODE_PRIVATE);
        ObscuredSharedPreferences obscuredPrefs = new ObscuredSharedPreferences(prefs);
        cachedHwUrl = obscuredPrefs.getString("II#PHW9", HIGHWAY_URL);

        StoreUtils.LogDebug("DRALATEC HighwayConfig", "Highway will be connected to: " + cachedHwUrl);
        return cachedHwUrl;
    }
}
