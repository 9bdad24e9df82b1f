/*
 * Validates the assets, public key and custom secret and remembers the two strings. It then has
 * StoreInfo load the saved economy, falling back to the supplied assets only when the DB yields
 * none, and posts StoreControllerInitializedEvent on the shared bus. The instance is a lazily
 * created singleton.
 */
package com.dralatec.store;

import android.text.TextUtils;

import com.dralatec.store.data.StoreInfo;
import com.dralatec.store.events.StoreControllerInitializedEvent;

/**
 * Loads the store's economy, either from the local DB or from the given store assets.
 */
public class StoreController {
    private static final String TAG = "DRALATEC StoreController";

    /**
     * Created lazily by getInstance(), which is synchronized so two threads can't each create one.
     */
    private static StoreController sInstance = null;

    private String mPublicKey;
    private String mCustomSecret;

    /**
     * Loads the economy saved in the DB, falling back to the given assets when there is none.
     *
     * @param storeAssets  the game's economy.
     * @param publicKey    the application's public key (kept for the purchase flow).
     * @param customSecret the application's custom secret (kept for the purchase flow).
     * @return true when the store was initialized, false when an argument is missing.
     */
    public boolean initialize(IStoreAssets storeAssets, String publicKey, String customSecret) {
        // Each check returns false before anything is stored, so a rejected call leaves earlier
        // keys and the economy unchanged.
        if (storeAssets == null) {
            StoreUtils.LogError(TAG, "Can't initialize StoreController without store assets.");
            return false;
        }
        if (TextUtils.isEmpty(publicKey)) {
            StoreUtils.LogError(TAG, "Can't initialize StoreController without a public key.");
            return false;
        }
        if (TextUtils.isEmpty(customSecret)) {
            StoreUtils.LogError(TAG, "Can't initialize StoreController without a custom secret.");
            return false;
        }

        StoreUtils.LogDebug(TAG, "StoreController initializing ...");

        mPublicKey = publicKey;
        mCustomSecret = customSecret;

        // A saved economy wins: when the DB holds one that parses, storeAssets is ignored. An
        // absent economy, or one that fails to parse, falls back to the given assets, and those
        // are saved in turn.
        if (!StoreInfo.initializeFromDB()) {
            StoreUtils.LogDebug(TAG, "No economy in the DB. Using the given store assets.");
            StoreInfo.setStoreAssets(storeAssets);
        }

        BusProvider.getInstance().post(new StoreControllerInitializedEvent());
        return true;
    }

    /**
     * Singleton. Get public instance.
     *
     * @return Instance.
     */
    public static synchronized StoreController getInstance() {
        if (sInstance == null) {
            sInstance = new StoreController();
        }

        return sInstance;
    }

    private StoreController() {
    }
}
