/*
 * An item that is either owned or not; its balance is just membership in the non-consumable items
 * storage.
 */
package com.dralatec.store.domain;

import com.dralatec.store.data.StorageManager;

/**
 * An item that is bought once and is then owned.
 */
public class NonConsumableItem extends VirtualItem {

    public NonConsumableItem(String name, String itemId) {
        super(name, itemId);
    }

    /**
     * A balance above 0 makes the item owned, anything else removes it.
     *
     * @return 1 when the item is now owned, else 0.
     */
    @Override
    public int resetBalance(int balance, boolean notify) {
        // For example, resetBalance(5) adds it and returns 1, while 0 or -3 removes it and returns
        // 0.
        if (balance > 0) {
            StorageManager.getNonConsumableItemsStorage().add(this);
        } else {
            StorageManager.getNonConsumableItemsStorage().remove(this);
        }
        return balance > 0 ? 1 : 0;
    }
}
