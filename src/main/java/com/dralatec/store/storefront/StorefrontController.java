/*
 * Bridges native store state to the storefront page. StorefrontActivity registers its web view
 * while it lives. Each public update builds a javascript: URL and runs it through postToWebView,
 * which posts to the main looper and drops the call whenever no web view is registered. The
 * payloads are JSON text from the storages and StorefrontInfo, passed through forJS so that URL
 * decoding leaves them intact.
 */
package com.dralatec.store.storefront;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.dralatec.store.StoreUtils;
import com.dralatec.store.data.StorageManager;
import com.dralatec.store.data.StoreInfo;
import com.dralatec.store.data.StorefrontInfo;
import com.dralatec.store.data.VirtualCurrencyStorage;
import com.dralatec.store.data.VirtualGoodsStorage;
import com.dralatec.store.domain.virtualCurrencies.VirtualCurrency;
import com.dralatec.store.domain.virtualGoods.EquippableVG;
import com.dralatec.store.domain.virtualGoods.UpgradeVG;
import com.dralatec.store.domain.virtualGoods.VirtualGood;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens the storefront and hands the open page messages, the design and the balances.
 * The page gets them through calls on its window.dralatec object:
 * setDesign(design), setCurrencies({itemId: balance}),
 * setGoods({itemId: {balance, equipped, currentUpgrade}}) and onMessage(message).
 * While the store is closed these calls are skipped.
 */
public class StorefrontController {

    private static final String TAG = "DRALATEC StorefrontController";

    /**
     * Created lazily by getInstance, under the class lock.
     */
    private static StorefrontController mInstance = null;

    /** The web view of the open store, null while the store is closed. */
    private volatile StorefrontWebView mWebView = null;

    /**
     * Starts the storefront activity.
     *
     * @param activity the activity to start it from.
     */
    public void openStore(Activity activity) {
        StoreUtils.LogDebug(TAG, "Opening the store.");
        // Only starts the activity; the store counts as open once StorefrontActivity.onCreate
        // registers its web view.
        activity.startActivity(new Intent(activity, StorefrontActivity.class));
    }

    /**
     * Hands the open page a message, as a JS string.
     */
    public void sendMessageToJS(final String msg) {
        postToWebView("send a message", new WebViewCall() {
            @Override
            void run(StorefrontWebView webView) {
                webView.loadUrl("javascript:dralatec.onMessage(" + forJS(JSONObject.quote(msg)) + ")");
            }
        });
    }

    /**
     * Loads the page again from the current storefront base path.
     */
    public void reloadWeb() {
        postToWebView("reload the page", new WebViewCall() {
            @Override
            void run(StorefrontWebView webView) {
                // The activity's onPageFinished then pushes the design and balances again.
                webView.loadStorefront();
            }
        });
    }

    /**
     * Hands the open page the current currency balances.
     */
    public void updateCurrenciesOnScreen() {
        postToWebView("update currencies", new WebViewCall() {
            @Override
            void run(StorefrontWebView webView) {
                // currenciesJSON runs inside the posted call, so the balances are read on the main
                // thread when it runs, not when this method was called.
                webView.loadUrl("javascript:dralatec.setCurrencies(" + forJS(currenciesJSON().toString()) + ")");
            }
        });
    }

    /**
     * Hands the open page the current goods balances, equipped state and upgrades.
     */
    public void updateGoodsOnScreen() {
        postToWebView("update goods", new WebViewCall() {
            @Override
            void run(StorefrontWebView webView) {
                // Same timing as the currencies: goodsJSON reads the goods storage on the main
                // thread when the call runs.
                webView.loadUrl("javascript:dralatec.setGoods(" + forJS(goodsJSON().toString()) + ")");
            }
        });
    }

    /**
     * Hands the open page the storefront design, when there is one.
     */
    public void updateDesignOnScreen() {
        postToWebView("update the design", new WebViewCall() {
            @Override
            void run(StorefrontWebView webView) {
                JSONObject design = StorefrontInfo.getInstance().getDesign();
                // Without a design the page is left as it is, and nothing tells it that there is
                // none.
                if (design == null) {
                    StoreUtils.LogDebug(TAG, "No storefront design to show.");
                    return;
                }
                webView.loadUrl("javascript:dralatec.setDesign(" + forJS(design.toString()) + ")");
            }
        });
    }

    /**
     * Makes the given web view the one of the open store. Called by StorefrontActivity.
     */
    synchronized void registerWebView(StorefrontWebView webView) {
        // Replaces any web view already registered.
        mWebView = webView;
    }

    /**
     * Closes the store if the given web view is the open one (a newer one is kept). Called by
     * StorefrontActivity.
     */
    synchronized void unregisterWebView(StorefrontWebView webView) {
        // Compared by identity: if activity A's onDestroy runs after activity B has registered,
        // mWebView stays B.
        if (mWebView == webView) {
            mWebView = null;
        }
    }

    /**
     * Singleton. Get public instance.
     *
     * @return Instance.
     */
    public static synchronized StorefrontController getInstance() {
        if (mInstance == null) {
            mInstance = new StorefrontController();
        }

        return mInstance;
    }

    /** Private Constructor **/

    private StorefrontController() {
        StoreUtils.LogDebug(TAG, "StorefrontController is initializing ...");
    }

    /** A call made on the open web view, on the main thread. */
    private abstract static class WebViewCall {
        /**
         * Receives the web view that passed the main-thread check, never null.
         */
        abstract void run(StorefrontWebView webView);
    }

    /**
     * Runs the call on the main thread if the store is open, else only logs. The web view is
     * checked again on the main thread, since the store may close in between.
     */
    private void postToWebView(final String what, final WebViewCall call) {
        // An early check on the calling thread, which saves the post when the store is already
        // closed.
        if (mWebView == null) {
            StoreUtils.LogDebug(TAG, "The store is closed. Can't " + what + ".");
            return;
        }

        // A new Handler on the main looper each time; calls posted from one thread run in the
        // order they were posted.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Read once into a local so the null check and the call below use the same
                // reference.
                StorefrontWebView webView = mWebView;
                if (webView == null) {
                    StoreUtils.LogDebug(TAG, "The store was closed. Can't " + what + ".");
                    return;
                }

                call.run(webView);
            }
        });
    }

    /**
     * A javascript: URL is percent-decoded before it runs, and in JSON text a '%' can only be
     * inside a string, so it is written as its JS escape there. Same for the JS line separators.
     */
    private static String forJS(String json) {
        return json.replace("%", "\\u0025").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
    }

    /**
     * @return {itemId: balance} for all currencies.
     */
    private static JSONObject currenciesJSON() {
        JSONObject currencies = new JSONObject();
        VirtualCurrencyStorage storage = StorageManager.getVirtualCurrencyStorage();
        for (VirtualCurrency currency : StoreInfo.getCurrencies()) {
            try {
                // A failed put is logged and only that currency is left out; balances 10 and 0
                // give {"coin":10,"gem":0}.
                currencies.put(currency.getItemId(), storage.getBalance(currency));
            } catch (JSONException e) {
                StoreUtils.LogError(TAG, "Couldn't put the balance of currency: " + currency.getItemId());
            }
        }

        return currencies;
    }

    /**
     * @return {itemId: {"balance": n, "equipped": b (equippables only), "currentUpgrade": itemId
     * (when there is one)}} for all goods.
     */
    private static JSONObject goodsJSON() {
        JSONObject goods = new JSONObject();
        VirtualGoodsStorage storage = StorageManager.getVirtualGoodsStorage();
        for (VirtualGood good : StoreInfo.getGoods()) {
            try {
                JSONObject goodJSON = new JSONObject();
                goodJSON.put("balance", storage.getBalance(good));
                if (good instanceof EquippableVG) {
                    // Only EquippableVG goods get the "equipped" key; other goods have none at
                    // all.
                    goodJSON.put("equipped", storage.isEquipped((EquippableVG) good));
                }
                UpgradeVG upgrade = storage.getCurrentUpgrade(good);
                if (upgrade != null) {
                    // Left out when getCurrentUpgrade returns null, which includes an id that
                    // StoreInfo can't resolve.
                    goodJSON.put("currentUpgrade", upgrade.getItemId());
                }
                // Added last, so a JSONException leaves this good out entirely rather than half
                // filled; a result looks like {"sword":{"balance":1,"equipped":true}}.
                goods.put(good.getItemId(), goodJSON);
            } catch (JSONException e) {
                StoreUtils.LogError(TAG, "Couldn't put the balance of good: " + good.getItemId());
            }
        }

        return goods;
    }
}
