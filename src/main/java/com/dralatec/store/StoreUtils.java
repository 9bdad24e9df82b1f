/*
 * Wraps Log.d and Log.e, and reads the device's ANDROID_ID through the context that DralatecApp
 * keeps.
 */
package com.dralatec.store;

import android.provider.Settings;
import android.util.Log;

/**
 * Logging and device helpers shared by the whole library.
 */
public class StoreUtils {

    public static void LogDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void LogError(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * @return the device's ANDROID_ID.
     */
    public static String deviceId() {
        // Needs DralatecApp.onCreate to have run, since getAppContext() is null before that.
        return Settings.Secure.getString(DralatecApp.getAppContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }
}
