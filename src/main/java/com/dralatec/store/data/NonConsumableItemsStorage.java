/*
 * Records that a non-consumable item is owned by storing an obscured "true" under "nonconsumable."
 * plus its item id in the key-value storage; remove deletes that key.
 */
package com.dralatec.store.data;

import com.dralatec.store.domain.NonConsumableItem;

/**
 * Keeps which non-consumable items are owned.
 */
public class NonConsumableItemsStorage {
    private static final String TAG = "DRALATEC NonConsumableItemsStorage";

    NonConsumableItemsStorage() {
    }

    public boolean nonConsumableItemExists(NonConsumableItem nonConsumableItem) {
        // Any value that unobscures counts as owned; the stored text itself is never compared.
        return StorageManager.getKeyValueStorage().getValue(keyNonConsumable(nonConsumableItem.getItemId())) != null;
    }

    public void add(NonConsumableItem nonConsumableItem) {
        StorageManager.getKeyValueStorage().setValue(keyNonConsumable(nonConsumableItem.getItemId()), "true");
    }

    public void remove(NonConsumableItem nonConsumableItem) {
        StorageManager.getKeyValueStorage().deleteKeyValue(keyNonConsumable(nonConsumableItem.getItemId()));
    }

    private static String keyNonConsumable(String itemId) {
        return "nonconsumable." + itemId;
    }
}
