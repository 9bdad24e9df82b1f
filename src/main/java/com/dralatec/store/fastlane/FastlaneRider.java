/*
 * Forwards store, storefront and hook events from the app's event bus to a remote events URL as
 * JSON, and keeps failed sends for a later retry. The constructor registers the instance on the
 * bus once. Each @Subscribe handler turns its event into an event name plus an "extra" JSON string
 * and hands both to an AsyncEventSender, which merges them into the default payload and POSTs it
 * off the calling thread. A send that throws is stored as a key-value entry and counted under
 * EVENT_CNT in obscured preferences. checkAndSendCachedEvents replays those entries after any
 * successful send and whenever the network-connected event arrives, lowering that count as it
 * goes.
 */
package com.dralatec.store.fastlane;

import android.content.Context;
import android.os.AsyncTask;

import com.dralatec.store.BusProvider;
import com.dralatec.store.HighwayUtils;
import com.dralatec.store.DralatecApp;
import com.dralatec.store.StoreUtils;
import com.dralatec.store.data.KeyValueStorage;
import com.dralatec.store.data.ObscuredSharedPreferences;
import com.dralatec.store.data.StorageManager;
import com.dralatec.store.data.StoreInfo;
import com.dralatec.store.domain.NonConsumableItem;
import com.dralatec.store.domain.virtualCurrencies.VirtualCurrency;
import com.dralatec.store.domain.virtualGoods.EquippableVG;
import com.dralatec.store.domain.virtualGoods.UpgradeVG;
import com.dralatec.store.domain.virtualGoods.VirtualGood;
import com.dralatec.store.events.CurrencyBalanceChangedEvent;
import com.dralatec.store.events.GoodBalanceChangedEvent;
import com.dralatec.store.events.GoodEquippedEvent;
import com.dralatec.store.events.GoodUnEquippedEvent;
import com.dralatec.store.events.GoodUpgradeEvent;
import com.dralatec.store.events.HighwayHookInitializedEvent;
import com.dralatec.store.events.HighwayHookInitiatedEvent;
import com.dralatec.store.events.HighwayStatusNetworkConnectedEvent;
import com.dralatec.store.events.ItemPurchaseStartedEvent;
import com.dralatec.store.events.ItemPurchasedEvent;
import com.dralatec.store.events.PlayPurchaseCancelledEvent;
import com.dralatec.store.events.PlayPurchaseEvent;
import com.dralatec.store.events.PlayPurchaseStartedEvent;
import com.dralatec.store.events.StoreControllerInitializedEvent;
import com.dralatec.store.events.UnexpectedStoreErrorEvent;
import com.dralatec.store.net.NetUtils;
import com.dralatec.store.storefront.events.SFClosingStoreEvent;
import com.dralatec.store.storefront.events.SFOpeningStoreEvent;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class listens to store events and sends them up to Fastlane.
 */
public class FastlaneRider {
    private static final String TAG = "DRALATEC/FastlaneRider";

    /**
     * Changed only under mLock, so repeated safeSubscribe calls register this instance on the bus
     * just the first time.
     */
    private boolean mSubscribed = false;
    private ReentrantLock mLock = new ReentrantLock();

    public FastlaneRider() {
        StoreUtils.LogDebug(TAG, "FastlaneRider initializing...");

        // Registration happens in the constructor, so the instance starts receiving events as soon
        // as it is built.
        safeSubscribe();
    }

    @Subscribe
    public void onSFClosingStore(SFClosingStoreEvent event) {
        // Store open, store close and unexpected-error events carry no data, so they send an empty
        // extra object.
        HighwayUtils.asyncTaskExecute(new AsyncEventSender(), "store_close", "{}");
    }

    @Subscribe
    public void onCurrencyBalanceChanged(CurrencyBalanceChangedEvent event) {
        JSONObject extraObj = new JSONObject();

        try {
            // A change of zero sends nothing; the return inside the try leaves the handler before
            // any post is queued.
            if (event.getAmountAdded() == 0) {
                return;
            }
            extraObj.put("itemId", event.getCurrency().getItemId());
            extraObj.put("balance", event.getBalance());
            extraObj.put("amountAdded", event.getAmountAdded());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached even after a JSONException, so a partly filled extra object may still be sent.
        HighwayUtils.asyncTaskExecute(new AsyncEventSender(), "c_balance_changed", extraObj.toString());
    }

    @Subscribe
    public void onGoodBalanceChanged(GoodBalanceChangedEvent event) {
        JSONObject extraObj = new JSONObject();

        try {
            // Goods use the same zero-amount filter as currencies, so only real balance changes
            // are reported.
            if (event.getAmountAdded() == 0) {
                return;
            }
            extraObj.put("itemId", event.getGood().getItemId());
            extraObj.put("balance", event.getBalance());
            extraObj.put("amountAdded", event.getAmountAdded());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HighwayUtils.asyncTaskExecute(new AsyncEventSender(), "g_balance_changed", extraObj.toString());
    }

    @Subscribe
    public void onGoodEquipped(GoodEquippedEvent event) {
        JSONObject extraObj = new JSONObject();

        try {
            extraObj.put("itemId", event.getGood().getItemId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HighwayUtils.asyncTaskExecute(new AsyncEventSender(), "g_equipped", extraObj.toString());
    }

    @Subscribe
    public void onGoodUnequipped(GoodUnEquippedEvent event) {
        JSONObject extraObj = new JSONObject();

        try {
            extraObj.put("itemId", event.getGood().getItemId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HighwayUtils.asyncTaskExecute(new AsyncEventSender(), "g_unequipped", extraObj.toString());
    }

    @Subscribe
    public void onGoodUpgrade(GoodUpgradeEvent event) {
        JSONObject extraObj = new JSONObject();

        try {
            extraObj.put("itemId", event.getGood().getItemId());
            UpgradeVG vgu = event.getCurrentUpgrade();
            // With no current upgrade the field holds the literal "none" rather than being absent,
            // so the receiver always sees the key.
            extraObj.put("currentUpgradeItemId", vgu != null ? vgu.getItemId() : "none");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HighwayUtils.asyncTaskExecute(new AsyncEventSender(), "g_upgrade", extraObj.toString());
    }

    @Subscribe
    public void onItemPurchasedEvent(ItemPurchasedEvent event) {
        JSONObject extraObj = new JSONObject();

        try {
            extraObj.put("itemId", event.getPurchasableVirtualItem().getItemId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // In-app item purchases use the item_purchase names, while the Play purchase handlers
        // below use market_purchase names for the same itemId payload shape.
        HighwayUtils.asyncTaskExecute(new AsyncEventSender(), "item_purchase", extraObj.toString());
    }

    @Subscribe
    public void onItemPurchaseStartedEvent(ItemPurchaseStartedEvent event) {
        JSONObject extraObj = new JSONObject();

        try {
            extraObj.put("itemId", event.getPurchasableVirtualItem().getItemId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HighwayUtils.asyncTaskExecute(new AsyncEventSender(), "item_purchase_start", extraObj.toString());
    }

    @Subscribe
    public void onSFOpeningStore(SFOpeningStoreEvent event) {
        HighwayUtils.asyncTaskExecute(new AsyncEventSender(), "store_open", "{}");
    }

    @Subscribe
    public void onPlayPurchaseCancelledEvent(PlayPurchaseCancelledEvent event) {
        JSONObject extraObj = new JSONObject();

        try {
            extraObj.put("itemId", event.getPurchasableVirtualItem().getItemId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HighwayUtils.asyncTaskExecute(new AsyncEventSender(), "market_purchase_cancel", extraObj.toString());
    }

    @Subscribe
    public void onPlayPurchaseEvent(PlayPurchaseEvent event) {
        JSONObject extraObj = new JSONObject();

        try {
            extraObj.put("itemId", event.getPurchasableVirtualItem().getItemId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HighwayUtils.asyncTaskExecute(new AsyncEventSender(), "market_purchase", extraObj.toString());
    }

    @Subscribe
    public void onPlayPurchaseStartedEvent(PlayPurchaseStartedEvent event) {
        JSONObject extraObj = new JSONObject();

        try {
            extraObj.put("itemId", event.getPurchasableVirtualItem().getItemId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HighwayUtils.asyncTaskExecute(new AsyncEventSender(), "market_purchase_start", extraObj.toString());
    }

    @Subscribe
    public void onStoreControllerInitializedEvent(StoreControllerInitializedEvent event) {
        // Builds a snapshot of every currency, good and non-consumable as {"items": {itemId:
        // {...}}} and sends it as sc_init.
        JSONObject infoObj = new JSONObject();
        JSONObject itemsObj = new JSONObject();

        // Currencies contribute only their stored balance.
        for (VirtualCurrency virtualCurrency : StoreInfo.getCurrencies()) {
            try {
                JSONObject updatedValues = new JSONObject();
                updatedValues.put("balance", StorageManager.getVirtualCurrencyStorage().getBalance(virtualCurrency));
                // Entries are keyed by item id alone, so a later item with the same id, even from
                // another category, replaces the earlier entry.
                itemsObj.put(virtualCurrency.getItemId(), updatedValues);
            } catch (JSONException e) {
                StoreUtils.LogError(TAG, "Couldn't add balance of " + virtualCurrency.getItemId() + " on StoreController initialization.");
            }
        }

        for (VirtualGood virtualGood : StoreInfo.getGoods()) {
            try {
                JSONObject updatedValues = new JSONObject();
                updatedValues.put("balance", StorageManager.getVirtualGoodsStorage().getBalance(virtualGood));
                itemsObj.put(virtualGood.getItemId(), updatedValues);
                // "equipped" is added only for equippable goods and "currentUpgrade" only for
                // goods that have upgrades, so a plain good yields just {"balance": n}.
                if (virtualGood instanceof EquippableVG) {
                    updatedValues.put("equipped", StorageManager.getVirtualGoodsStorage().isEquipped((EquippableVG) virtualGood));
                }
                if (StoreInfo.hasUpgrades(virtualGood.getItemId())) {
                    UpgradeVG vgu = StorageManager.getVirtualGoodsStorage().getCurrentUpgrade(virtualGood);
                    updatedValues.put("currentUpgrade", vgu != null ? vgu.getItemId() : "none");
                }
            } catch (JSONException e) {
                StoreUtils.LogError(TAG, "Couldn't add balance/upgrade/equipped of " + virtualGood.getItemId() + " on StoreController initialization.");
            }
        }
        for (NonConsumableItem nonConsumableItem : StoreInfo.getNonConsumableItems()) {
            try {
                JSONObject updatedValues = new JSONObject();
                // Non-consumables report ownership instead of a balance.
                updatedValues.put("owned", StorageManager.getNonConsumableItemsStorage().nonConsumableItemExists(nonConsumableItem));
                itemsObj.put(nonConsumableItem.getItemId(), updatedValues);
            } catch (JSONException e) {
                StoreUtils.LogError(TAG, "Couldn't add owned value of " + nonConsumableItem.getItemId() + " on StoreController initialization.");
            }
        }


        try {
            infoObj.put("items", itemsObj);
        } catch (JSONException e) {
            StoreUtils.LogError(TAG, "Unexpected error while trying to put items in info json object.");
        }
        // Sent even if putting the items failed, in which case the payload is {}.
        HighwayUtils.asyncTaskExecute(new AsyncEventSender(), "sc_init", infoObj.toString());
    }

    @Subscribe
    public void onUnexpectedErrorInStore(UnexpectedStoreErrorEvent event) {
        HighwayUtils.asyncTaskExecute(new AsyncEventSender(), "unexpected_err", "{}");
    }

    @Subscribe
    public void onHighwayHookInitializedEvent(HighwayHookInitializedEvent event) {
        // Hook events forward their params object, turned into a string, as the extra.
        HighwayUtils.asyncTaskExecute(new AsyncEventSender(), "hook_initialized", event.getParams().toString());
    }

    @Subscribe
    public void onHighwayHookInitiatedEvent(HighwayHookInitiatedEvent event) {
        HighwayUtils.asyncTaskExecute(new AsyncEventSender(), "hook_initiated", event.getParams().toString());
    }

    @Subscribe
    public void onHighwayStatusNetworkConnectedEvent(HighwayStatusNetworkConnectedEvent event) {
        // Regaining connectivity is one of two triggers for replaying cached events; the other is
        // a successful live send in AsyncEventSender.
        checkAndSendCachedEvents();
    }

    private void safeSubscribe() {
        // The lock makes checking and setting mSubscribed a single step, so two concurrent calls
        // cannot both register.
        mLock.lock();
        try {
            if (!mSubscribed) {
                BusProvider.getInstance().register(this);

                StoreUtils.LogDebug(TAG, "Fastlane has subscribed !");
                mSubscribed = true;
            }
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Replays events cached by sendEvent: each stored payload is POSTed again and deleted on HTTP
     * 200, and EVENT_CNT is lowered once for each entry the loop finishes, never going below zero.
     */
    private void checkAndSendCachedEvents() {
        final KeyValueStorage keyValueStorage = StorageManager.getKeyValueStorage();

        ObscuredSharedPreferences prefs;
        int eventCount;
        try {
            // If the preferences or the count can't be read, nothing is replayed; the method
            // returns before touching the cache.
            prefs = new ObscuredSharedPreferences(DralatecApp.getAppContext().getSharedPreferences("store.prefs", Context.MODE_PRIVATE));
            eventCount = prefs.getInt("EVENT_CNT", 0);
        } catch (Exception ex) {
            StoreUtils.LogError(TAG, "Something happen when tried to get stored event count. Just returning from here. error: " + ex.getMessage());
            return;
        }

        // The wildcard key fetches every cached event as a map from storage key to JSON payload
        // string.
        HashMap<String, String> cachedEvents = keyValueStorage.getNonEncryptedQueryValues(FastlaneConfig.keyEvent("*"));

        for (String cachedEventKey : cachedEvents.keySet()) {
            String cachedEvent = cachedEvents.get(cachedEventKey);

            StoreUtils.LogDebug(TAG, "Processing cached event: " + cachedEvent);

            try {
                HttpResponse resp = NetUtils.post(new JSONObject(cachedEvent), FastlaneConfig.FASTLANE_URL);
                // Only a 200 removes the entry; any other outcome leaves it in storage for the
                // next replay.
                if (resp != null && resp.getStatusLine().getStatusCode() == 200) {
                    keyValueStorage.deleteNonEncryptedKeyValue(cachedEventKey);
                    StoreUtils.LogDebug(TAG, "Success! (cached event)");
                } else {
                    StoreUtils.LogDebug(TAG, "Error! (cached event) deleted from DB! Will never be sent again.");
                    // A non-200 status other than 401 stops the loop before the decrement below,
                    // while a 401 or a null response moves on to the next entry.
                    if (resp != null && resp.getStatusLine().getStatusCode() != 401) {
                        break;
                    }
                }
            } catch (JSONException e) {
                StoreUtils.LogError(TAG, "Couldn't create object to POST a cached event. skipping!");
            } catch (Exception e) {
                StoreUtils.LogError(TAG, "Couldn't POST a cached event. skipping! exception: " + e.getMessage());
            }

            // Runs for every entry that did not break the loop, failures and caught exceptions
            // included. For example, EVENT_CNT 3 with five entries processed goes 2, 1, 0, 0, 0.
            if (eventCount > 0) {
                eventCount--;
            }
        }

        // The lowered count is written back even when the loop stopped early.
        ObscuredSharedPreferences.Editor edit = prefs.edit();
        edit.putInt("EVENT_CNT", eventCount);
        edit.commit();
    }

    /**
     * Each instance performs one send, expecting params[0] as the event name and params[1] as a
     * JSON string for the extra object.
     */
    private class AsyncEventSender extends AsyncTask<Object, Object, Object> {

        @Override
        protected String doInBackground(Object... params) {
            try {
                StoreUtils.LogDebug(TAG, "A");
                // A malformed extra string is logged and the event is dropped without being
                // cached.
                sendEvent(params[0].toString(), new JSONObject(params[1].toString()));
            } catch (JSONException e) {
                StoreUtils.LogError(TAG, e.toString());
                e.printStackTrace();
            }
            // The result is unused, since onPostExecute does nothing.
            return "";
        }

        @Override
        protected void onPostExecute(Object result) {
        }

        /**
         * Wraps the extra in the default payload and POSTs it; if the POST throws, the payload is
         * cached for checkAndSendCachedEvents.
         */
        private void sendEvent(String eventName, JSONObject object) {
            String extraStr = "{}";
            // extraStr only feeds the log line below, so an empty or null extra logs as {}.
            if (object != null && object.length() != 0) {
                extraStr = object.toString();
            }

            StoreUtils.LogDebug(TAG, "Trying to send event: " + eventName + " with extra info: " + extraStr);

            final JSONObject postData;

            try {
                // Get the data json
                postData = HighwayUtils.generateDefaultHighwayJSON();
                // Without the default payload there is nothing to send or cache, so the event is
                // dropped.
                if (postData == null) {
                    StoreUtils.LogError(TAG, "Couldn't send event because couldn't generate postData.");
                    return;
                }

                // add the eventName
                postData.put("eventName", eventName);

                // add the "extra" information
                if (object != null) {
                    postData.put("extra", object);
                }
            } catch (JSONException e) {
                StoreUtils.LogError(TAG, "Couldn't prepare event. not sending !");
                return;
            }

            StoreUtils.LogDebug(TAG, "Sending events to: " + FastlaneConfig.FASTLANE_URL);

            final KeyValueStorage keyValueStorage = StorageManager.getKeyValueStorage();

            try {
                // The outcome splits three ways: a 200 flushes the cache, any other response is
                // only logged and the event is lost, and an exception caches the event.
                HttpResponse resp = NetUtils.post(postData, FastlaneConfig.FASTLANE_URL);
                if (resp != null) {
                    if (resp.getStatusLine().getStatusCode() == 200) {
                        StoreUtils.LogDebug(TAG, "Got a success response to event: " + eventName);
                        // The flush runs on this background thread, right after the live send
                        // succeeds.
                        checkAndSendCachedEvents();
                    } else {
                        StoreUtils.LogDebug(TAG, "Something went wrong with event: " + eventName +
                                ". Got response: " + resp.getStatusLine().getStatusCode() + " " +
                                resp.getStatusLine().getReasonPhrase());
                    }
                }
            } catch (Exception ex) {
                ObscuredSharedPreferences prefs = new ObscuredSharedPreferences(DralatecApp.getAppContext().getSharedPreferences("store.prefs", Context.MODE_PRIVATE));
                int eventCount = prefs.getInt("EVENT_CNT", 0);
                // Caching stops at 10000 counted events: at 9999 the event is stored and the count
                // becomes 10000, and after that further failures are only logged.
                if (eventCount < 10000) {
                    StoreUtils.LogDebug(TAG, "Caching event: " + postData.toString());

                    try {
                        // Keyed by the payload's timeMillis and a random part, so events with
                        // equal timestamps get keys of their own.
                        keyValueStorage.setNonEncryptedKeyValue(
                                FastlaneConfig.keyEvent(postData.getLong("timeMillis") + "." + UUID.randomUUID()),
                                postData.toString());
                    } catch (JSONException e) {
                        StoreUtils.LogError(TAG, "Couldn't save cached event. exception: " + e.getMessage());
                    }

                    ObscuredSharedPreferences.Editor edit = prefs.edit();
                    eventCount++;
                    edit.putInt("EVENT_CNT", eventCount);
                    edit.commit();
                }

                // The exception is logged whether or not the event was cached.
                StoreUtils.LogError(TAG, ex.toString());
                ex.printStackTrace();
            }
        }
    }
}
