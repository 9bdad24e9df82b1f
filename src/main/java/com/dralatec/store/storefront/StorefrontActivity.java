/*
 * Hosts the storefront page for as long as the activity lives. onCreate builds and sets up the web
 * view, registers it with StorefrontController, loads the page and posts SFOpeningStoreEvent.
 * onDestroy undoes this in reverse order. Each finished page load pushes the design and balances
 * through the controller.
 */
package com.dralatec.store.storefront;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dralatec.store.BusProvider;
import com.dralatec.store.StoreUtils;
import com.dralatec.store.storefront.events.SFClosingStoreEvent;
import com.dralatec.store.storefront.events.SFOpeningStoreEvent;

/**
 * Shows the storefront page in a StorefrontWebView. While it lives the store is open: its web
 * view is registered with StorefrontController, which hands the page the design, the balances
 * and messages.
 */
public class StorefrontActivity extends Activity {

    private static final String TAG = "DRALATEC StorefrontActivity";

    private StorefrontWebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StoreUtils.LogDebug(TAG, "Storefront is opening.");

        mWebView = new StorefrontWebView(this);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        // The page and its files are in the app files dir, which apps targeting R or later can't
        // load by default.
        settings.setAllowFileAccess(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                StoreUtils.LogDebug(TAG, "Page finished loading: " + url);

                // These calls only post to the main thread, so they run after this callback
                // returns; a reload through reloadWeb gets the data again here.
                StorefrontController controller = StorefrontController.getInstance();
                controller.updateDesignOnScreen();
                controller.updateCurrenciesOnScreen();
                controller.updateGoodsOnScreen();
            }
        });
        setContentView(mWebView);

        // Registered before the load starts and before the opening event, so the onPageFinished
        // updates and any subscriber that calls the controller find the store open.
        StorefrontController.getInstance().registerWebView(mWebView);
        mWebView.loadStorefront();

        BusProvider.getInstance().post(new SFOpeningStoreEvent());
    }

    @Override
    protected void onDestroy() {
        StoreUtils.LogDebug(TAG, "Storefront is closing.");

        // Unregistered before destroy, so calls the controller has already posted see a closed
        // store and skip instead of touching a destroyed view.
        StorefrontController.getInstance().unregisterWebView(mWebView);
        BusProvider.getInstance().post(new SFClosingStoreEvent());

        ViewParent parent = mWebView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(mWebView);
        }
        mWebView.destroy();

        super.onDestroy();
    }
}
