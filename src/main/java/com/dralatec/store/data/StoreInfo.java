/*
 * Keeps the current economy in three volatile lists and moves it to and from JSON in the key-value
 * storage. setStoreAssets wraps the asset arrays, publishes them and saves their JSON.
 * initializeFromDB reads that JSON back, and fromJSON swaps in fresh lists only after all of it
 * parses. Lookups walk whichever lists are current when they run, and both writers synchronize on
 * the class, so saves and loads don't interleave.
 */
package com.dralatec.store.data;

import android.text.TextUtils;

import com.dralatec.store.IStoreAssets;
import com.dralatec.store.StoreUtils;
import com.dralatec.store.domain.NonConsumableItem;
import com.dralatec.store.domain.VirtualItem;
import com.dralatec.store.domain.virtualCurrencies.VirtualCurrency;
import com.dralatec.store.domain.virtualGoods.EquippableVG;
import com.dralatec.store.domain.virtualGoods.UpgradeVG;
import com.dralatec.store.domain.virtualGoods.VirtualGood;
import com.dralatec.store.exceptions.VirtualItemNotFoundException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the store's economy: currencies, goods and non-consumable items. The economy is saved in
 * the key-value storage as JSON under {@link KeyValDatabase#keyMetaStoreInfo()}.
 *
 * The lists are never changed once set; a new economy replaces them as a whole.
 */
public class StoreInfo {
    private static final String TAG = "DRALATEC StoreInfo";

    private static final String JSON_CURRENCIES = "currencies";
    private static final String JSON_GOODS = "goods";
    private static final String JSON_NON_CONSUMABLES = "nonConsumables";
    private static final String JSON_ITEM_ID = "itemId";
    private static final String JSON_NAME = "name";
    private static final String JSON_TYPE = "type";
    private static final String JSON_GOOD_ITEM_ID = "goodItemId";

    private static final String TYPE_SINGLE_USE = "singleUse";
    private static final String TYPE_EQUIPPABLE = "equippable";
    private static final String TYPE_UPGRADE = "upgrade";

    /**
     * volatile, so a reader on another thread sees a whole new list as soon as it is assigned; the
     * lists start empty, so lookups before any load find nothing.
     */
    private static volatile List<VirtualCurrency> sCurrencies = new ArrayList<VirtualCurrency>();
    private static volatile List<VirtualGood> sGoods = new ArrayList<VirtualGood>();
    private static volatile List<NonConsumableItem> sNonConsumableItems = new ArrayList<NonConsumableItem>();

    /**
     * Returns the current list itself; after setStoreAssets it is fixed-size and backed by the
     * asset array.
     */
    public static List<VirtualCurrency> getCurrencies() {
        return sCurrencies;
    }

    public static List<VirtualGood> getGoods() {
        return sGoods;
    }

    public static List<NonConsumableItem> getNonConsumableItems() {
        return sNonConsumableItems;
    }

    /**
     * Searches the currencies, then the goods, then the non-consumable items.
     *
     * @param itemId the id of the item to find.
     * @return the item with the given id.
     * @throws VirtualItemNotFoundException when no item has that id.
     */
    public static VirtualItem getVirtualItem(String itemId) throws VirtualItemNotFoundException {
        // A null id is rejected up front, because itemId.equals would otherwise throw
        // NullPointerException.
        if (itemId == null) {
            throw new VirtualItemNotFoundException(itemId);
        }

        // The first match wins in this order, so when a currency and a good share an id, the
        // currency is returned.
        for (VirtualCurrency currency : sCurrencies) {
            if (itemId.equals(currency.getItemId())) {
                return currency;
            }
        }
        for (VirtualGood good : sGoods) {
            if (itemId.equals(good.getItemId())) {
                return good;
            }
        }
        for (NonConsumableItem nonConsumableItem : sNonConsumableItems) {
            if (itemId.equals(nonConsumableItem.getItemId())) {
                return nonConsumableItem;
            }
        }

        throw new VirtualItemNotFoundException(itemId);
    }

    /**
     * @return true when some UpgradeVG upgrades the good with the given id.
     */
    public static boolean hasUpgrades(String goodItemId) {
        // TextUtils.equals accepts null on either side, so an upgrade with a null good id matches
        // only a null goodItemId.
        for (VirtualGood good : sGoods) {
            if (good instanceof UpgradeVG && TextUtils.equals(((UpgradeVG) good).getGoodItemId(), goodItemId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads the economy saved in the key-value storage. The current economy is replaced only when
     * the saved one parses completely.
     *
     * @return true when the saved economy was loaded.
     */
    public static synchronized boolean initializeFromDB() {
        String storeJSON = StorageManager.getKeyValueStorage().getValue(KeyValDatabase.keyMetaStoreInfo());

        // TextUtils.isEmpty is true for null and "", which covers both an absent key and a value
        // that didn't unobscure.
        if (TextUtils.isEmpty(storeJSON)) {
            StoreUtils.LogDebug(TAG, "No economy saved in the DB.");
            return false;
        }

        StoreUtils.LogDebug(TAG, "Loading the economy from the DB: " + storeJSON);
        // A saved but unparseable economy returns false here, so StoreController falls back to the
        // given assets.
        return fromJSON(storeJSON);
    }

    /**
     * Builds the economy from the given assets and saves it in the key-value storage.
     */
    public static synchronized void setStoreAssets(IStoreAssets storeAssets) {
        // Arrays.asList wraps each array without copying, so the lists are fixed-size and show
        // later writes into those arrays.
        List<VirtualCurrency> currencies = Arrays.asList(storeAssets.getCurrencies());
        List<VirtualGood> goods = Arrays.asList(storeAssets.getGoods());
        List<NonConsumableItem> nonConsumableItems = Arrays.asList(storeAssets.getNonConsumableItems());

        // The lists are published before saving, so the economy is in memory even if building or
        // storing the JSON fails.
        sCurrencies = currencies;
        sGoods = goods;
        sNonConsumableItems = nonConsumableItems;

        try {
            String storeJSON = toJSON(currencies, goods, nonConsumableItems).toString();
            // Saved through the obscuring setValue, which the getValue in initializeFromDB
            // reverses.
            StorageManager.getKeyValueStorage().setValue(KeyValDatabase.keyMetaStoreInfo(), storeJSON);
        } catch (JSONException e) {
            StoreUtils.LogError(TAG, "Couldn't save the economy in the DB. " + e.toString());
        }
    }

    private static JSONObject toJSON(List<VirtualCurrency> currencies, List<VirtualGood> goods,
                                     List<NonConsumableItem> nonConsumableItems) throws JSONException {
        JSONArray currenciesJSON = new JSONArray();
        for (VirtualCurrency currency : currencies) {
            currenciesJSON.put(itemJSON(currency));
        }

        JSONArray goodsJSON = new JSONArray();
        // The order of the instanceof checks decides the type. Anything that is neither an upgrade
        // nor equippable is saved as singleUse, so POTION gives
        // {"itemId":"potion","name":"Potion","type":"singleUse"}.
        for (VirtualGood good : goods) {
            JSONObject goodJSON = itemJSON(good);
            if (good instanceof UpgradeVG) {
                goodJSON.put(JSON_TYPE, TYPE_UPGRADE);
                goodJSON.put(JSON_GOOD_ITEM_ID, ((UpgradeVG) good).getGoodItemId());
            } else if (good instanceof EquippableVG) {
                goodJSON.put(JSON_TYPE, TYPE_EQUIPPABLE);
            } else {
                goodJSON.put(JSON_TYPE, TYPE_SINGLE_USE);
            }
            goodsJSON.put(goodJSON);
        }

        JSONArray nonConsumablesJSON = new JSONArray();
        for (NonConsumableItem nonConsumableItem : nonConsumableItems) {
            nonConsumablesJSON.put(itemJSON(nonConsumableItem));
        }

        // All three arrays are always written, even when empty, e.g. "nonConsumables":[].
        JSONObject storeJSON = new JSONObject();
        storeJSON.put(JSON_CURRENCIES, currenciesJSON);
        storeJSON.put(JSON_GOODS, goodsJSON);
        storeJSON.put(JSON_NON_CONSUMABLES, nonConsumablesJSON);
        return storeJSON;
    }

    private static JSONObject itemJSON(VirtualItem item) throws JSONException {
        JSONObject itemJSON = new JSONObject();
        // org.json drops a key whose value is null, so an item with a null name is saved without
        // "name", and fromJSON reads that back as "".
        itemJSON.put(JSON_ITEM_ID, item.getItemId());
        itemJSON.put(JSON_NAME, item.getName());
        return itemJSON;
    }

    /**
     * Parses the economy into new lists and replaces the current ones only when all of it parsed.
     * A missing array counts as empty.
     *
     * @return true when the economy was replaced.
     */
    private static boolean fromJSON(String storeJSONStr) {
        // Builds into local lists so that a failure partway through leaves the current economy
        // untouched.
        List<VirtualCurrency> currencies = new ArrayList<VirtualCurrency>();
        List<VirtualGood> goods = new ArrayList<VirtualGood>();
        List<NonConsumableItem> nonConsumableItems = new ArrayList<NonConsumableItem>();

        try {
            JSONObject storeJSON = new JSONObject(storeJSONStr);

            // has() skips a missing array and leaves that list empty; a present value that isn't
            // an array throws and aborts the load.
            if (storeJSON.has(JSON_CURRENCIES)) {
                JSONArray currenciesJSON = storeJSON.getJSONArray(JSON_CURRENCIES);
                for (int i = 0; i < currenciesJSON.length(); i++) {
                    JSONObject currencyJSON = currenciesJSON.getJSONObject(i);
                    // The name is optional and defaults to "", but itemId is required: getString
                    // throws JSONException when it is missing, which aborts the whole load.
                    currencies.add(new VirtualCurrency(currencyJSON.optString(JSON_NAME, ""),
                            currencyJSON.getString(JSON_ITEM_ID)));
                }
            }

            if (storeJSON.has(JSON_GOODS)) {
                JSONArray goodsJSON = storeJSON.getJSONArray(JSON_GOODS);
                for (int i = 0; i < goodsJSON.length(); i++) {
                    JSONObject goodJSON = goodsJSON.getJSONObject(i);
                    String itemId = goodJSON.getString(JSON_ITEM_ID);
                    String name = goodJSON.optString(JSON_NAME, "");
                    // Goods must carry a type; an unknown value is thrown as a JSONException so it
                    // aborts like any other parse error.
                    String type = goodJSON.getString(JSON_TYPE);

                    if (TYPE_SINGLE_USE.equals(type)) {
                        goods.add(new VirtualGood(name, itemId));
                    } else if (TYPE_EQUIPPABLE.equals(type)) {
                        goods.add(new EquippableVG(name, itemId));
                    } else if (TYPE_UPGRADE.equals(type)) {
                        // An upgrade also needs goodItemId; nothing checks that the good it names
                        // exists in the economy.
                        goods.add(new UpgradeVG(name, itemId, goodJSON.getString(JSON_GOOD_ITEM_ID)));
                    } else {
                        throw new JSONException("Unknown type '" + type + "' of good: " + itemId);
                    }
                }
            }

            if (storeJSON.has(JSON_NON_CONSUMABLES)) {
                JSONArray nonConsumablesJSON = storeJSON.getJSONArray(JSON_NON_CONSUMABLES);
                for (int i = 0; i < nonConsumablesJSON.length(); i++) {
                    JSONObject nonConsumableJSON = nonConsumablesJSON.getJSONObject(i);
                    nonConsumableItems.add(new NonConsumableItem(nonConsumableJSON.optString(JSON_NAME, ""),
                            nonConsumableJSON.getString(JSON_ITEM_ID)));
                }
            }
        } catch (JSONException e) {
            // Any parse error, for example a good of type "bundle", ends here and returns false
            // before the assignments below.
            StoreUtils.LogError(TAG, "Couldn't parse the economy. Keeping the current one. " + e.toString());
            return false;
        }

        // Reached only when everything parsed; each volatile write publishes its new list.
        sCurrencies = currencies;
        sGoods = goods;
        sNonConsumableItems = nonConsumableItems;
        return true;
    }
}
