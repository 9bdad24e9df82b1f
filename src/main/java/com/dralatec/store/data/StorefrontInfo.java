/*
 * Keeps one shared storefront design, parsed from a JSON string in the key-value storage. The
 * first getInstance call builds the instance, and its constructor reads the storage.
 * initializeFromDB can be called again to reload. getDesign hands out the last design that parsed,
 * or null if none ever did.
 */
package com.dralatec.store.data;

import android.text.TextUtils;

import com.dralatec.store.StoreUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the storefront design, a JSON object kept in the key-value storage under
 * KeyValDatabase.keyMetaStorefrontInfo().
 */
public class StorefrontInfo {

    private static final String TAG = "DRALATEC StorefrontInfo";

    private static StorefrontInfo mInstance = null;

    /**
     * Volatile so that getDesign, which isn't synchronized, sees a design set by initializeFromDB
     * on another thread; it is replaced only after a parse succeeds.
     */
    private volatile JSONObject mDesign = null;

    /**
     * Singleton. Get public instance.
     *
     * @return Instance.
     */
    public static synchronized StorefrontInfo getInstance() {
        if (mInstance == null) {
            mInstance = new StorefrontInfo();
        }

        return mInstance;
    }

    /**
     * Reads the design from the DB. When it is absent, empty or not a JSON object the current
     * design is kept.
     *
     * @return true if a design was read and is now the current one, else false.
     */
    public synchronized boolean initializeFromDB() {
        String designStr = StorageManager.getKeyValueStorage().getValue(KeyValDatabase.keyMetaStorefrontInfo());
        if (TextUtils.isEmpty(designStr)) {
            StoreUtils.LogError(TAG, "No storefront design in the DB. Keeping the current one.");
            return false;
        }

        try {
            // Assigned only once the constructor returns, so a parse error leaves the previous
            // design in place.
            mDesign = new JSONObject(designStr);
        } catch (JSONException e) {
            StoreUtils.LogError(TAG, "The storefront design in the DB is not a JSON object. Keeping the current one. " + e.getMessage());
            return false;
        }

        StoreUtils.LogDebug(TAG, "Storefront design initialized from the DB.");
        return true;
    }

    /**
     * @return the current design, or null when none was read yet.
     */
    public JSONObject getDesign() {
        return mDesign;
    }

    /** Private Constructor **/

    private StorefrontInfo() {
        // The result is ignored: without a stored design getDesign() just returns null.
        initializeFromDB();
    }
}
