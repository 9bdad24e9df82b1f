/*
 * Starts the store stack from a parameter map and keeps a master key plus two genTime values, a
 * pending one and a committed one, in an ObscuredSharedPreferences wrapper over "store.prefs".
 * initialize stores the master key and marks a newer genTime as pending. It then starts
 * StoreController, StorefrontController, HotlanesPolice and HooksController in that order.
 * isGenRun and getPendingGenTime read the pending value until resetGenCount moves it into the
 * committed slot. Two static fields cache the master key and the last accepted genTime, so later
 * reads can fall back on them.
 */
package com.dralatec.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dralatec.store.data.ObscuredSharedPreferences;
import com.dralatec.store.hooks.HooksController;
import com.dralatec.store.hooks.IStoreHook;
import com.dralatec.store.hotlanes.HotlanesPolice;
import com.dralatec.store.storefront.StorefrontController;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * The main interface of the DRALATEC library. Enables initializing the DRALATEC game stack.
 */
public class Dralatec {
    private static final String TAG = "DRALATEC Dralatec";

    /**
     * Preference keys for the master key, the committed genTime and the pending genTime, all in
     * store.prefs.
     */
    private static final String PREFS_MASTER = "BB#G77";
    private static final String PREFS_GEN_TIME = "GG#U83";
    private static final String PREFS_GEN_TIME_PEND = "PP#H78";

    /**
     * Filled lazily by getMasterKey; initialize never writes it, so it keeps whatever getMasterKey
     * first read as non-empty.
     */
    private static String sMasterKey;
    /**
     * Last genTime accepted by initialize; getLocalGenTime falls back on it when the committed
     * value reads 0, and it stays 0 if initialize returned before the genTime check passed.
     */
    private static long sSavedGenTime = 0;

    /**
     * Initializes DRALATEC Highway with the given store assets, params and hooks.
     *
     * @param storeAssets defines your game's economy (currencies, products, prices ...). Using it, the
     *                    SDK is able to load necessary data and transactions will work smoothly.
     * @param storeParams parameters necessary for configuring the SDK.
     * @param storeHooks  hooks to initialize the HooksController with.
     */
    public static void initialize(IStoreAssets storeAssets,
                                  HashMap<String, Object> storeParams,
                                  List<IStoreHook> storeHooks) {

        StoreUtils.LogDebug(TAG, "Initializing DRALATEC Highway for: " + StoreUtils.deviceId());

        // One editor collects every write, so the master key and pending genTime are committed
        // together at the single commit below.
        SharedPreferences prefs = DralatecApp.getAppContext().getSharedPreferences("store.prefs", Context.MODE_PRIVATE);
        ObscuredSharedPreferences obscPrefs = new ObscuredSharedPreferences(prefs);
        ObscuredSharedPreferences.Editor editor = obscPrefs.edit();

        // All three keys are required; if any is missing, the else branch stores an empty master
        // key and nothing is started.
        if (storeParams.containsKey("masterKey") && storeParams.containsKey("androidPublicKey") && storeParams.containsKey("customSecret")) {
            long genTime = Calendar.getInstance().getTimeInMillis();
            if (storeParams.containsKey("genTime")) {
                Object genTimeObj = storeParams.get("genTime");
                // Long is taken as is, and a Double is truncated (1.5E12 becomes 1500000000000);
                // any other type is logged and the current time is kept.
                if(genTimeObj instanceof Long) {
                    genTime = ((Long)genTimeObj).longValue();
                } else if (genTimeObj instanceof Double) {
                    genTime = ((Double)genTimeObj).longValue();
                } else {
                    StoreUtils.LogError("DRALATEC", "Couldn't recognize the type of genTime!!");
                }
            }

            // Returning here drops the editor uncommitted, so the previously stored master key and
            // genTime stay untouched.
            if (genTime <= 0) {
                StoreUtils.LogError(TAG, "genTime can't be <= 0! DRALATEC Highway won't work.");
                return;
            }
            String masterKey = storeParams.get("masterKey").toString();
            editor.putString(PREFS_MASTER, masterKey);

            // Remembered even when it is not newer than the stored value, so getLocalGenTime has a
            // fallback for this run.
            sSavedGenTime = genTime;
            // mark genTime as pending only if it's newer than the local one.
            long localGenTime = obscPrefs.getLong(PREFS_GEN_TIME, 0);
            // With committed 1000 and incoming 2000, pending becomes 2000; with incoming 1000
            // nothing is written and any earlier pending value stays.
            if (genTime > localGenTime) {
                editor.putLong(PREFS_GEN_TIME_PEND, genTime);
            }

            // Committed before StoreController starts, so the master key is persisted even when
            // that start fails below.
            editor.commit();

            String publicKey = storeParams.get("androidPublicKey").toString();
            String customSecret = storeParams.get("customSecret").toString();

            // The storefront and hotlanes singletons are created only after StoreController
            // succeeds; a failure returns before hooks are set up.
            if (StoreController.getInstance().initialize(storeAssets, publicKey, customSecret)) {
                /// SF
                StorefrontController.getInstance();

                /// HL
                HotlanesPolice.getInstance();
            }
            else {
                StoreUtils.LogError(TAG, "Couldn't initialize StoreController. Stopping here. DRALATEC Won't work!");
                return;
            }

            /** Hooks */
            HooksController.initialize(storeHooks);
        }
        else {
            // An empty key is stored so a later getMasterKey that has not cached a key finds
            // nothing and logs it.
            editor.putString(PREFS_MASTER, "");
            editor.commit();
            StoreUtils.LogError("DRALATEC", "Missing necessary store params (masterKey, androidPublicKey, customSecret)! DRALATEC Highway won't work.");
            return;
        }
    }

    public static String getMasterKey() {
        // An empty cache re-reads the preference on every call, so a key written later is still
        // picked up.
        if (TextUtils.isEmpty(sMasterKey)) {
            SharedPreferences prefs = DralatecApp.getAppContext().getSharedPreferences("store.prefs", Context.MODE_PRIVATE);
            ObscuredSharedPreferences prefObsc = new ObscuredSharedPreferences(prefs);
            sMasterKey = prefObsc.getString(PREFS_MASTER, "");
            if (TextUtils.isEmpty(sMasterKey)) {
                StoreUtils.LogError(TAG, "No masterKey found. It's a mystery to me !");
            }
        }

        return sMasterKey;
    }

    /**
     * True while a pending genTime larger than 0 is stored, that is, from initialize accepting a
     * newer genTime until resetGenCount.
     */
    public static boolean isGenRun() {
        SharedPreferences prefs = DralatecApp.getAppContext().getSharedPreferences("store.prefs", Context.MODE_PRIVATE);
        ObscuredSharedPreferences obscPrefs = new ObscuredSharedPreferences(prefs);
        long genTime = obscPrefs.getLong(PREFS_GEN_TIME_PEND, 0);
        return genTime > 0;
    }

    public static void resetGenCount() {
        SharedPreferences prefs = DralatecApp.getAppContext().getSharedPreferences("store.prefs", Context.MODE_PRIVATE);
        ObscuredSharedPreferences obscPrefs = new ObscuredSharedPreferences(prefs);
        long genTime = obscPrefs.getLong(PREFS_GEN_TIME_PEND, 0);
        // Moves pending into committed and zeroes pending in one commit; with no pending value
        // nothing is written.
        if (genTime > 0) {
            ObscuredSharedPreferences.Editor editor = obscPrefs.edit();
            editor.putLong(PREFS_GEN_TIME_PEND, 0);
            editor.putLong(PREFS_GEN_TIME, genTime);
            editor.commit();
        }
    }

    public static long getPendingGenTime() {
        SharedPreferences prefs = DralatecApp.getAppContext().getSharedPreferences("store.prefs", Context.MODE_PRIVATE);
        ObscuredSharedPreferences obscPrefs = new ObscuredSharedPreferences(prefs);
        long genTime = obscPrefs.getLong(PREFS_GEN_TIME_PEND, 0);
        // Zero means no pending value; it is logged and still returned.
        if (genTime == 0) {
            StoreUtils.LogError(TAG, "pending genTime was zero ... that's king of impossible!");
        }
        return genTime;
    }

    public static long getLocalGenTime() {
        SharedPreferences prefs = DralatecApp.getAppContext().getSharedPreferences("store.prefs", Context.MODE_PRIVATE);
        ObscuredSharedPreferences obscPrefs = new ObscuredSharedPreferences(prefs);
        long genTime = obscPrefs.getLong(PREFS_GEN_TIME, 0);
        // A committed value of 0 falls back to the genTime from this run's initialize, for example
        // 2000 before resetGenCount has first run.
        if (genTime == 0) {
            StoreUtils.LogError(TAG, "genTime was hacked while the app was running!");
            genTime = sSavedGenTime;
            if(genTime == 0) {
                StoreUtils.LogError(TAG, "Something is totally wrong with genTime!");
            }
        }
        return genTime;
    }
}
