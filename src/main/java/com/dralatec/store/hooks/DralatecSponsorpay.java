/*
 * Connects the store's hook mechanism to the SponsorPay SDK. The app id arrives through the
 * constructor or initWithConfig, is returned by persistentConfig for saving, and is used by
 * restart to start the SDK. runHookAction handles only the "offerwall" action, passing the item id
 * and activity to openOfferWall, which builds the publisher parameters and opens the offer wall on
 * the activity's UI thread.
 */
package com.dralatec.store.hooks;

import android.app.Activity;
import android.content.Intent;

import com.dralatec.store.Dralatec;
import com.dralatec.store.DralatecHighway;
import com.dralatec.store.StoreUtils;
import com.dralatec.store.data.StoreInfo;
import com.dralatec.store.domain.VirtualItem;
import com.dralatec.store.exceptions.VirtualItemNotFoundException;
import com.sponsorpay.sdk.android.SponsorPay;
import com.sponsorpay.sdk.android.publisher.SponsorPayPublisher;

import java.util.HashMap;

public class DralatecSponsorpay implements IStoreHook {

    private static String TAG = "DRALATEC DralatecSponsorpay";

    private String mAppId;

    public DralatecSponsorpay() {
    }

    public DralatecSponsorpay(String appId) {
        mAppId = appId;
    }

    @Override
    public void initWithConfig(HashMap<String, Object> params) {
        // A config without "appId" throws a NullPointerException here; HooksController's
        // reflective creation catches it and returns no hook.
        mAppId = params.get("appId").toString();
    }

    @Override
    public void restart() {
        try {
            // SDK start failures that surface as RuntimeException are only logged at debug level,
            // so restart never throws them to the caller.
            SponsorPay.start(mAppId, StoreUtils.deviceId(), null, DralatecHighway.getAppContext());
        } catch (RuntimeException e) {
            StoreUtils.LogDebug(TAG, e.getLocalizedMessage());
        }
    }

    @Override
    public void runHookAction(String hookAction, HashMap<String, Object> params) {
        // Any other action name is ignored without logging.
        if (hookAction.equals("offerwall")) {
            String itemId = params.get("itemId").toString();
            Activity activity = (Activity)params.get("activity");
            openOfferWall(itemId, activity);
        }
    }

    public static void openOfferWall(final String itemId, final Activity activity) {
        final HashMap<String, String> spParams = new HashMap<String, String>();
        spParams.put("pub0", itemId);
        spParams.put("pub1", Dralatec.getMasterKey());
        spParams.put("pub2", "android");
        try {
            // The lookup runs before posting to the UI thread, so an unknown item id is logged and
            // no offer wall opens; a null item makes the raw item id go to the SDK in place of the
            // name.
            final VirtualItem virtualItem = StoreInfo.getVirtualItem(itemId);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent offerwallIntent = SponsorPayPublisher.getIntentForOfferWallActivity(DralatecHighway.getAppContext(), false,
                            virtualItem==null?itemId:virtualItem.getName(), spParams);
                    // 0xFF (255) is the request code that the activity's onActivityResult
                    // receives.
                    activity.startActivityForResult(offerwallIntent, 0xFF);
                }
            });
        } catch (VirtualItemNotFoundException e) {
            StoreUtils.LogError(TAG, "Couldn't find virtual item with itemId: " + itemId);
        }
    }

    @Override
    public String getProvider() {
        return "sponsorpay";
    }

    @Override
    public HashMap<String, String> persistentConfig() {
        return new HashMap<String, String>() {
            {
                // HooksController adds "dralatecHookClassName" to the returned map before saving
                // it, so each call builds a new mutable map.
                put("appId", mAppId);
            }
        };
    }

    @Override
    public HashMap<String, String> state() {
        return new HashMap<String, String>();
    }
}
