/*
 * Stores per-good state in the key-value storage, each kind under its own key prefix: balances
 * through VirtualItemStorage, an equipped flag, and the item id of the current upgrade. Every read
 * turns an upgrade id back into an UpgradeVG through StoreInfo. Each mutator can post its bus
 * event after the write.
 */
package com.dralatec.store.data;

import android.text.TextUtils;

import com.dralatec.store.BusProvider;
import com.dralatec.store.StoreUtils;
import com.dralatec.store.domain.VirtualItem;
import com.dralatec.store.domain.virtualGoods.EquippableVG;
import com.dralatec.store.domain.virtualGoods.UpgradeVG;
import com.dralatec.store.domain.virtualGoods.VirtualGood;
import com.dralatec.store.events.GoodBalanceChangedEvent;
import com.dralatec.store.events.GoodEquippedEvent;
import com.dralatec.store.events.GoodUpgradeEvent;
import com.dralatec.store.exceptions.VirtualItemNotFoundException;

/**
 * Keeps the balances, equipped state and current upgrades of the virtual goods.
 */
public class VirtualGoodsStorage extends VirtualItemStorage {
    private static final String TAG = "DRALATEC VirtualGoodsStorage";

    VirtualGoodsStorage() {
    }

    @Override
    protected void postBalanceChangeEvent(VirtualItem item, int balance, int amountAdded) {
        BusProvider.getInstance().post(new GoodBalanceChangedEvent((VirtualGood) item, balance, amountAdded));
    }

    public boolean isEquipped(EquippableVG good) {
        String val = StorageManager.getKeyValueStorage().getValue(keyEquipped(good.getItemId()));
        // Only the exact string "true" counts, so a missing key or any other stored value reads as
        // not equipped.
        return "true".equals(val);
    }

    /**
     * Marks good as equipped.
     *
     * @param notify when true, posts a {@link GoodEquippedEvent}.
     */
    public void equip(EquippableVG good, boolean notify) {
        // The flag is written before the event is posted, so a subscriber that calls isEquipped
        // already sees true.
        StorageManager.getKeyValueStorage().setValue(keyEquipped(good.getItemId()), "true");

        if (notify) {
            BusProvider.getInstance().post(new GoodEquippedEvent(good));
        }
    }

    /**
     * @return the current upgrade of good, or null when it has none or it is not in the economy.
     */
    public UpgradeVG getCurrentUpgrade(VirtualGood good) {
        String upgradeItemId = StorageManager.getKeyValueStorage().getValue(keyCurrentUpgrade(good.getItemId()));
        // TextUtils.isEmpty covers both a missing value and an empty string.
        if (TextUtils.isEmpty(upgradeItemId)) {
            return null;
        }

        try {
            VirtualItem item = StoreInfo.getVirtualItem(upgradeItemId);
            // An id that resolves to some other kind of item is logged and treated like no
            // upgrade.
            if (item instanceof UpgradeVG) {
                return (UpgradeVG) item;
            }
            StoreUtils.LogError(TAG, "The current upgrade of " + good.getItemId() + " is not an UpgradeVG: " + upgradeItemId);
        } catch (VirtualItemNotFoundException e) {
            StoreUtils.LogError(TAG, "The current upgrade of " + good.getItemId() + " was not found: " + upgradeItemId);
        }
        return null;
    }

    /**
     * Makes upgrade the current upgrade of good. A null upgrade clears it.
     *
     * @param notify when true, posts a {@link GoodUpgradeEvent}.
     */
    public void assignCurrentUpgrade(VirtualGood good, UpgradeVG upgrade, boolean notify) {
        // Only the id is stored; getCurrentUpgrade looks it up again in StoreInfo each time.
        StorageManager.getKeyValueStorage().setValue(keyCurrentUpgrade(good.getItemId()),
                upgrade != null ? upgrade.getItemId() : null);

        if (notify) {
            BusProvider.getInstance().post(new GoodUpgradeEvent(good, upgrade));
        }
    }

    private static String keyEquipped(String itemId) {
        // For example, item id "sword" gives "equipped.sword", kept apart from its "balance.sword"
        // and "currentUpgrade.sword" keys.
        return "equipped." + itemId;
    }

    private static String keyCurrentUpgrade(String itemId) {
        return "currentUpgrade." + itemId;
    }
}
