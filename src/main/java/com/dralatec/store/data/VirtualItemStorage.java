/*
 * Base for the balance stores. Each item's balance is a decimal string stored under "balance."
 * plus its item id. getBalance parses it, and setBalance overwrites it and then calls the subclass
 * hook to post the right event type.
 */
package com.dralatec.store.data;

import com.dralatec.store.StoreUtils;
import com.dralatec.store.domain.VirtualItem;

/**
 * Keeps the balances of virtual items. Each subclass posts its own balance-changed event.
 */
public abstract class VirtualItemStorage {
    private static final String TAG = "DRALATEC VirtualItemStorage";

    /**
     * @return the balance of item, 0 when none is stored.
     */
    public int getBalance(VirtualItem item) {
        String val = StorageManager.getKeyValueStorage().getValue(keyBalance(item.getItemId()));
        if (val == null) {
            return 0;
        }
        try {
            return Integer.parseInt(val);
        } catch (NumberFormatException e) {
            StoreUtils.LogError(TAG, "Stored balance is not a number: " + val);
            return 0;
        }
    }

    /**
     * Replaces the balance of item.
     *
     * @param notify when true, posts the balance-changed event of this storage.
     * @return the new balance.
     */
    public int setBalance(VirtualItem item, int balance, boolean notify) {
        int oldBalance;
        // Reading the old balance and writing the new one under one lock keeps amountAdded exact
        // when several setBalance calls on this storage run at once; the event is posted outside
        // the lock. For example, 5 stored and 8 set gives amountAdded 3, and setting 2 next gives
        // -6.
        synchronized (this) {
            oldBalance = getBalance(item);
            StorageManager.getKeyValueStorage().setValue(keyBalance(item.getItemId()), String.valueOf(balance));
        }

        if (notify) {
            postBalanceChangeEvent(item, balance, balance - oldBalance);
        }

        return balance;
    }

    protected abstract void postBalanceChangeEvent(VirtualItem item, int balance, int amountAdded);

    private static String keyBalance(String itemId) {
        return "balance." + itemId;
    }
}
