/*
 * Fetches item balances from the hotlanes server on a background task and applies them to local
 * virtual items, at most once per stored number of hours. A caller, or a network-connected bus
 * event, calls startIfTime, which compares the stored last-sync time with the hour interval kept
 * in obscured preferences and then calls start. start refuses when no network is available or a
 * sync is already running; otherwise it sets mSyncingBalances, posts a started event and runs
 * PrivAsyncBalanceSyncer. The task posts a balances request, and processResponse applies the
 * quantity, equip and upgrade sections, then clears the flag, stores the new sync time and posts a
 * finished event.
 */
package com.dralatec.store.hotlanes;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.dralatec.store.BusProvider;
import com.dralatec.store.HighwayUtils;
import com.dralatec.store.DralatecApp;
import com.dralatec.store.StoreUtils;
import com.dralatec.store.data.KeyValueStorage;
import com.dralatec.store.data.ObscuredSharedPreferences;
import com.dralatec.store.data.StorageManager;
import com.dralatec.store.data.StoreInfo;
import com.dralatec.store.domain.VirtualItem;
import com.dralatec.store.domain.virtualGoods.EquippableVG;
import com.dralatec.store.domain.virtualGoods.UpgradeVG;
import com.dralatec.store.events.HighwayBalanceSyncFinishedEvent;
import com.dralatec.store.events.HighwayBalanceSyncStartedEvent;
import com.dralatec.store.events.HighwayBalancesUpdatedEvent;
import com.dralatec.store.events.HighwayStatusNetworkConnectedEvent;
import com.dralatec.store.events.HighwayStatusNetworkDisconnectedEvent;
import com.dralatec.store.exceptions.VirtualItemNotFoundException;
import com.dralatec.store.net.NetUtils;
import com.dralatec.store.net.NetworkStateReceiver;
import com.dralatec.store.storefront.StorefrontController;
import com.squareup.otto.Subscribe;

import java.util.Calendar;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Syncs balances with the server asynchronously
 */
public class AsyncBalanceSyncer {

    private static final String TAG = "DRALATEC AsyncBalanceSyncer";
    /**
     * Preferences key under which the minimum number of hours between balance syncs is stored; the
     * constructor writes 4 when no value exists.
     */
    public static final String PREFS_HOURDIFF_BALANCE = "KL#G78";
    /**
     * Key-value storage key holding the last sync time as a string of epoch milliseconds, written
     * at the end of processResponse.
     */
    private static final String KEY_BALANCE_LAST_SYNC = "BALANCE_LAST_SYNC";

    /**
     * Lazily created singleton, set by getInstance on first call.
     */
    private static AsyncBalanceSyncer mInstance = null;

    /**
     * True from the moment start launches a task until processResponse ends or doInBackground
     * fails before getting a response; start uses it to refuse overlapping syncs.
     */
    private boolean mSyncingBalances = false;

    /**
     * Returns true only when a new background sync was launched, and false when the network check
     * fails or a sync is already running. Being synchronized makes the check and the setting of
     * mSyncingBalances one step for callers of this method.
     */
    public synchronized boolean start() {
        boolean started = false;

        if (!NetworkStateReceiver.isNetworkAvailable(false)) {
            StoreUtils.LogDebug(TAG, "start() - balances - was called before " +
                    "network was available.");
        } else if (mSyncingBalances) {
            StoreUtils.LogDebug(TAG, "Balance sync is in progress. Can't sync balances.");
        } else {
            // Set before the task is queued, so a second call that arrives while the task is still
            // pending is refused.
            mSyncingBalances = true;
            StoreUtils.LogDebug(TAG, "Starting Balance Sync ...");
            BusProvider.getInstance().post(new HighwayBalanceSyncStartedEvent());
            HighwayUtils.asyncTaskExecute(new PrivAsyncBalanceSyncer());
            started = true;
        }

        return started;
    }

    /**
     * Returns false without syncing when fewer whole hours have passed since the stored last sync
     * than the stored interval; with no stored time, start runs at once.
     */
    public synchronized boolean startIfTime() {
        KeyValueStorage storage = StorageManager.getKeyValueStorage();
        String lastSyncStr = storage.getValue(KEY_BALANCE_LAST_SYNC);
        if (!TextUtils.isEmpty(lastSyncStr)) {
            long lastSync = Long.parseLong(lastSyncStr);
            Calendar cal = Calendar.getInstance();
            long now = cal.getTimeInMillis();
            // Integer division truncates to whole hours. Example: last sync at 10:00, now 13:59,
            // interval 4 gives diffInHours 3, and 3 < 4 returns false; at 14:00 it is 4 and start
            // runs.
            long diffInHours = (now - lastSync) / 1000 / 60 / 60;
            ObscuredSharedPreferences prefs = new ObscuredSharedPreferences(
                    DralatecApp.getAppContext().getSharedPreferences("store.prefs", Context.MODE_PRIVATE));
            // With the default -1 (no stored value), any non-negative diff passes the check below,
            // so start runs.
            int etaBalance = prefs.getInt(PREFS_HOURDIFF_BALANCE, -1);
            if (diffInHours < etaBalance) {
                return false;
            }
        }

        // Also reached when no last sync is stored; start may still return false.
        return start();
    }

    /**
     * A network reconnect triggers a sync only if the interval has passed.
     */
    @Subscribe
    public void onHighwayStatusNetworkConnectedEvent(HighwayStatusNetworkConnectedEvent event) {
        startIfTime();
    }

    /**
     * Receives disconnect events but takes no action; a running task is not cancelled here.
     */
    @Subscribe
    public void onHighwayStatusNetworkDisconnectedEvent(HighwayStatusNetworkDisconnectedEvent event) {
    }

    /** Private Constructor **/

    private AsyncBalanceSyncer() {
        // initialize the hourDiff at 4 (once every four hours)
        ObscuredSharedPreferences prefs = new ObscuredSharedPreferences(
                DralatecApp.getAppContext().getSharedPreferences("store.prefs", Context.MODE_PRIVATE));
        // Seeds the interval to 4 hours only when no value is stored, so a value already written
        // is kept.
        int etaBalance = prefs.getInt(PREFS_HOURDIFF_BALANCE, -1);
        if (etaBalance == -1) {
            ObscuredSharedPreferences.Editor edit = prefs.edit();
            edit.putInt(PREFS_HOURDIFF_BALANCE, 4);
            edit.commit();
        }
        // Registering on the bus lets the connected-event handler run; this happens once, when the
        // singleton is created.
        BusProvider.getInstance().register(this);
    }

    /**
     * Singleton. Get public instance.
     *
     * @return Instance.
     */
    public static AsyncBalanceSyncer getInstance() {
        // Created on first call; later calls return the same object, so preference seeding and bus
        // registration happen once.
        if (mInstance == null) {
            mInstance = new AsyncBalanceSyncer();
        }

        return mInstance;
    }

    /**
     * Background task that posts the balances request and applies the reply; it reads and writes
     * the outer instance's mSyncingBalances.
     */
    private class PrivAsyncBalanceSyncer extends AsyncTask<Object, Object, Object> {

        /**
         * Applies a 200 response whose body has a balances object with quantity, equip and upgrade
         * sub-objects. A null response skips parsing but still runs the completion steps at the
         * end.
         */
        private void processResponse(HttpResponse response) {
            if (response != null) {
                try {
                    if (response.getStatusLine().getStatusCode() == 200) {
                        HttpEntity entity = response.getEntity();
                        String result = EntityUtils.toString(entity);

                        StoreUtils.LogDebug(TAG, "(AsyncBalanceSyncer) Got a success response from server with data: " + result);

                        try {
                            boolean needUpdate = false;

                            // All four objects are fetched before any step runs, so if any one is
                            // missing the JSONException is logged below and nothing is applied.
                            JSONObject result_obj = new JSONObject(result);
                            JSONObject balances_obj = result_obj.getJSONObject("balances");
                            JSONObject quantity = balances_obj.getJSONObject("quantity");
                            JSONObject equip = balances_obj.getJSONObject("equip");
                            JSONObject upgrade = balances_obj.getJSONObject("upgrade");

                            /** 1. resets the balance for all cUpdated itemIds to the new balance **/
                            VirtualItem item;
                            Iterator<String> keys = quantity.keys();
                            while (keys.hasNext()) {
                                final String itemId = keys.next();
                                // A non-numeric value throws JSONException and ends the remaining
                                // steps, though items already reset keep their new balance.
                                final int balance = quantity.getInt(itemId);

                                try {
                                    item = StoreInfo.getVirtualItem(itemId);
                                    // Unknown item ids are logged and skipped, so one bad id does
                                    // not stop the loop.
                                    item.resetBalance(balance, false);
                                    needUpdate = true;
                                    StoreUtils.LogDebug(TAG, "finished quantity balance sync for itemId: " + itemId);
                                } catch (VirtualItemNotFoundException e) {
                                    StoreUtils.LogError(TAG, "(quantity) The given itemId was not found. Can't force it.");
                                }
                            }

                            /** 2. equips all cUpdated equippables. **/
                            keys = equip.keys();
                            while (keys.hasNext()) {
                                String itemId = keys.next();
                                boolean cEquipped = equip.getBoolean(itemId);

                                // Only true entries act; a false value leaves the item's equipped
                                // state unchanged rather than unequipping it.
                                if (cEquipped) {
                                    try {
                                        // An id that resolves to a non-equippable item throws
                                        // ClassCastException, which is logged and skipped.
                                        EquippableVG equippable = (EquippableVG) StoreInfo.getVirtualItem(itemId);
                                        equippable.equip(false);
                                        needUpdate = true;
                                        StoreUtils.LogDebug(TAG, "finished equip balance sync for itemId: " + itemId);
                                    } catch (VirtualItemNotFoundException e) {
                                        StoreUtils.LogError(TAG, "(equip) The given itemId was not found. Can't force it.");
                                    } catch (ClassCastException e) {
                                        StoreUtils.LogError(TAG, "Caught ClassCastException when parsing equippables.");
                                    }
                                }
                            }

                            /** 3. updates to the next upgrade for all cUpdated upgradeVGs **/
                            keys = upgrade.keys();
                            while (keys.hasNext()) {
                                String itemId = keys.next();
                                // The value, not the key, is the id of the upgrade item to apply;
                                // an empty value means nothing to apply and is skipped.
                                String cUpgrade = upgrade.getString(itemId);

                                if (TextUtils.isEmpty(cUpgrade)) {
                                    continue;
                                }

                                try {
                                    // Looks up the upgrade named by the value and calls give(1,
                                    // false) on it; the log line below still reports the key.
                                    UpgradeVG upVG = (UpgradeVG) StoreInfo.getVirtualItem(cUpgrade);
                                    upVG.give(1, false);
                                    needUpdate = true;
                                    StoreUtils.LogDebug(TAG, "finished upgrade balance sync for itemId: " + itemId);
                                } catch (VirtualItemNotFoundException e) {
                                    StoreUtils.LogError(TAG, "(upgrade) The given itemId was not found. Can't force it.");
                                } catch (ClassCastException e) {
                                    StoreUtils.LogError(TAG, "The given itemId was of a non UpgradeVG VirtualItem. Can't force it.");
                                }
                            }

                            // The screen refresh and the updated event happen only if at least one
                            // item changed; a 200 reply naming no known items posts only the
                            // finished event.
                            if (needUpdate) {
                                StorefrontController.getInstance().updateCurrenciesOnScreen();
                                StorefrontController.getInstance().updateGoodsOnScreen();

                                BusProvider.getInstance().post(new HighwayBalancesUpdatedEvent());
                            }
                        } catch (JSONException ex) {
                            StoreUtils.LogDebug(TAG, "Couldn't get balance from response. probably no change in balance. " + ex.toString());
                        }
                    } else {
                        StoreUtils.LogError(TAG, "Got a server error or status code different than 200: " + response.getStatusLine().getStatusCode());
                    }
                } catch (Exception e) {
                    // Any other failure, such as reading the body, is logged and falls through to
                    // the completion steps.
                    StoreUtils.LogError(TAG, e.toString());
                }
            }
            
            // Runs on every path through processResponse, including null and non-200 responses.
            // The last-sync time is therefore updated even when nothing was applied, and the next
            // startIfTime waits the full interval.
            mSyncingBalances = false;
            KeyValueStorage storage = StorageManager.getKeyValueStorage();
            storage.setValue(KEY_BALANCE_LAST_SYNC, String.valueOf(Calendar.getInstance().getTimeInMillis()));

            // Listeners get this after every processed response, but not when postData could not
            // be built or the request threw.
            BusProvider.getInstance().post(new HighwayBalanceSyncFinishedEvent());
        }

        @Override
        protected String doInBackground(Object... params) {
            StoreUtils.LogDebug(TAG, "Trying to sync balances with server");

            try {
                JSONObject postData = HighwayUtils.generateDefaultHighwayJSON();
                if (postData == null) {
                    // Clears the flag here because processResponse will not run. No last-sync time
                    // is saved, so the next startIfTime can retry at once.
                    mSyncingBalances = false;
                    StoreUtils.LogError(TAG, "Couldn't sync balances because couldn't generate postData.");
                } else {
                    postData.put("action", "balances");

                    HttpResponse resp = NetUtils.post(postData, HotlanesConfig.HOTLANES_URL);

                    processResponse(resp);
                }
            } catch (Exception e) {
                StoreUtils.LogError(TAG, e.toString());
                // An exception from building or sending the request also clears the flag, without
                // saving a sync time or posting the finished event.
                mSyncingBalances = false;
            }

            return null;
        }

        /**
         * All completion work already happened in doInBackground, so this does nothing.
         */
        @Override
        protected void onPostExecute(Object result) { }
    }
}
