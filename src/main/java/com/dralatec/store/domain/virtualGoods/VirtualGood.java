/*
 * A good whose balance lives in the virtual goods storage; EquippableVG and UpgradeVG build on it.
 */
package com.dralatec.store.domain.virtualGoods;

import com.dralatec.store.data.StorageManager;
import com.dralatec.store.domain.VirtualItem;

/**
 * A good of the game's economy. Used as is, it is a single use good.
 */
public class VirtualGood extends VirtualItem {

    public VirtualGood(String name, String itemId) {
        super(name, itemId);
    }

    @Override
    public int resetBalance(int balance, boolean notify) {
        // Returns balance unchanged, as setBalance does.
        return StorageManager.getVirtualGoodsStorage().setBalance(this, balance, notify);
    }
}
