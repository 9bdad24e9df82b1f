/*
 * A currency item whose balance lives in the virtual currency storage.
 */
package com.dralatec.store.domain.virtualCurrencies;

import com.dralatec.store.data.StorageManager;
import com.dralatec.store.domain.VirtualItem;

/**
 * A currency of the game's economy.
 */
public class VirtualCurrency extends VirtualItem {

    public VirtualCurrency(String name, String itemId) {
        super(name, itemId);
    }

    @Override
    public int resetBalance(int balance, boolean notify) {
        // Returns balance unchanged, since setBalance returns its argument.
        return StorageManager.getVirtualCurrencyStorage().setBalance(this, balance, notify);
    }
}
