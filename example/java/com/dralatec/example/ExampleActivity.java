/*
 * Builds the store's parameters and hook list when the activity is created, hands them with the
 * example economy to the library's initializer, and then asks the storefront controller to open
 * the store from this activity.
 */
package com.dralatec.example;

import android.app.Activity;
import android.os.Bundle;

import com.dralatec.store.Dralatec;
import com.dralatec.store.hooks.DralatecSponsorpay;
import com.dralatec.store.hooks.IStoreHook;
import com.dralatec.store.storefront.StorefrontController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The example game's screen: initializes the store, then opens the storefront.
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        HashMap<String, Object> storeParams = new HashMap<String, Object>();
        storeParams.put("masterKey", "example-master-key");
        storeParams.put("androidPublicKey", "example-public-key");
        storeParams.put("customSecret", "example-secret");

        List<IStoreHook> storeHooks = new ArrayList<IStoreHook>();
        storeHooks.add(new DralatecSponsorpay("example-app"));

        // Initialization comes before openStore, and openStore gets this activity; the launcher
        // test reads the intent that this activity starts.
        Dralatec.initialize(new ExampleAssets(), storeParams, storeHooks);

        StorefrontController.getInstance().openStore(this);
    }
}
