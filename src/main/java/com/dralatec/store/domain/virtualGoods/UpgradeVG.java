/*
 * A good tied by id to another good. Giving it raises its own balance and records it as that
 * good's current upgrade in the goods storage.
 */
package com.dralatec.store.domain.virtualGoods;

import com.dralatec.store.StoreUtils;
import com.dralatec.store.data.StorageManager;
import com.dralatec.store.data.StoreInfo;
import com.dralatec.store.data.VirtualGoodsStorage;
import com.dralatec.store.domain.VirtualItem;
import com.dralatec.store.exceptions.VirtualItemNotFoundException;

/**
 * An upgrade level of another good.
 */
public class UpgradeVG extends VirtualGood {
    private static final String TAG = "DRALATEC UpgradeVG";

    /**
     * Only an id; give resolves it through StoreInfo each time it runs.
     */
    private String mGoodItemId;

    /**
     * @param goodItemId the id of the good this upgrade belongs to.
     */
    public UpgradeVG(String name, String itemId, String goodItemId) {
        super(name, itemId);
        mGoodItemId = goodItemId;
    }

    public String getGoodItemId() {
        return mGoodItemId;
    }

    /**
     * Adds amount to this upgrade's balance and makes it the current upgrade of its good.
     *
     * @param notify when true, posts the balance and upgrade events.
     */
    public void give(int amount, boolean notify) {
        VirtualGoodsStorage storage = StorageManager.getVirtualGoodsStorage();
        // The balance changes before the good is looked up, so it changes even when that lookup
        // fails; a stored 2 plus amount 1 stores 3.
        storage.setBalance(this, storage.getBalance(this) + amount, notify);

        try {
            VirtualItem item = StoreInfo.getVirtualItem(mGoodItemId);
            if (item instanceof VirtualGood) {
                // Both storage calls get the same notify flag, so with notify true a balance event
                // is followed by an upgrade event.
                storage.assignCurrentUpgrade((VirtualGood) item, this, notify);
            } else {
                StoreUtils.LogError(TAG, "The good of upgrade " + getItemId() + " is not a VirtualGood: " + mGoodItemId);
            }
        } catch (VirtualItemNotFoundException e) {
            StoreUtils.LogError(TAG, "The good of upgrade " + getItemId() + " was not found: " + mGoodItemId);
        }
    }
}
