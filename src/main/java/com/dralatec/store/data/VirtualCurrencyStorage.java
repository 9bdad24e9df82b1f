/*
 * Balance storage for currencies: VirtualItemStorage does the reads and writes, and this subclass
 * only turns a change into a CurrencyBalanceChangedEvent.
 */
package com.dralatec.store.data;

import com.dralatec.store.BusProvider;
import com.dralatec.store.domain.VirtualItem;
import com.dralatec.store.domain.virtualCurrencies.VirtualCurrency;
import com.dralatec.store.events.CurrencyBalanceChangedEvent;

/**
 * Keeps the balances of the virtual currencies.
 */
public class VirtualCurrencyStorage extends VirtualItemStorage {

    VirtualCurrencyStorage() {
    }

    @Override
    protected void postBalanceChangeEvent(VirtualItem item, int balance, int amountAdded) {
        // The cast throws ClassCastException if item is not a VirtualCurrency.
        BusProvider.getInstance().post(new CurrencyBalanceChangedEvent((VirtualCurrency) item, balance, amountAdded));
    }
}
