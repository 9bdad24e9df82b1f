/*
 * Shows the storefront page in a WebView whose location comes from one static, volatile base path
 * shared by every instance. setSFBasePath stores a new path and then asks StorefrontController to
 * reload, so a change reaches an open page. getSFBasePath falls back to a folder under the app's
 * files directory when nothing was set, and loadStorefront appends /index.html to whatever it
 * returns at that moment.
 */
package com.dralatec.store.storefront;

import android.content.Context;
import android.webkit.WebView;

import com.dralatec.store.DralatecApp;
import com.dralatec.store.StoreUtils;

/**
 * The web view that shows the storefront page, index.html under the storefront base path.
 */
public class StorefrontWebView extends WebView {

    private static final String TAG = "DRALATEC StorefrontWebView";

    /**
     * A "file://..." URL of the storefront folder. Null means the default folder, which needs the
     * app context and so is computed when asked for.
     */
    private static volatile String sSFBasePath = null;

    public StorefrontWebView(Context context) {
        super(context);
    }

    /**
     * Sets the storefront base path (a "file://..." URL; null goes back to the default) and asks
     * the controller to reload the open page, if any, from it. Safe to call from any thread.
     */
    public static void setSFBasePath(String sfBasePath) {
        sSFBasePath = sfBasePath;
        StoreUtils.LogDebug(TAG, "Storefront base path is now: " + getSFBasePath());

        StorefrontController.getInstance().reloadWeb();
    }

    /**
     * @return the storefront base path, by default "file://" + files dir + "/dralatec/storefront".
     */
    public static String getSFBasePath() {
        // The volatile field is read once into a local, so the null check and the return see the
        // same value even if another thread sets it in between; the default is built on each call
        // and never stored back, so setting null always returns to it.
        String sfBasePath = sSFBasePath;
        if (sfBasePath == null) {
            sfBasePath = "file://" + DralatecApp.getAppContext().getFilesDir() + "/dralatec/storefront";
        }

        return sfBasePath;
    }

    /**
     * Loads index.html from the current base path. Call on the main thread.
     */
    public void loadStorefront() {
        String url = getSFBasePath() + "/index.html";
        StoreUtils.LogDebug(TAG, "Loading the storefront from: " + url);
        loadUrl(url);
    }
}
