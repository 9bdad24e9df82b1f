package com.dralatec.store.data;

import com.dralatec.store.BusProvider;
import com.dralatec.store.StoreUtils;
import com.dralatec.store.domain.VirtualItem;
import com.dralatec.store.domain.virtualCurrencies.VirtualCurrency;
import com.dralatec.store.events.CurrencyBalanceChangedEvent;

/**
 * Keeps the balances of the virtual currencies.
 */
public class VirtualCurrencyStorage {
    private static final String TAG = "DRALATEC VirtualCurrencyStorage";

    VirtualCurrencyStorage() {
    }

    /**
     * @return the balance of item, 0 when none is stored.
     */
    public int getBalance(VirtualItem item) {
        String val = StorageManager.getKeyValueStorage().getValue(keyBalance(item.getItemId()));
        return parseBalance(val);
    }

    /**
     * Replaces the balance of item.
     *
     * @param notify when true, posts a {@link CurrencyBalanceChangedEvent}.
     * @return the new balance.
     */
    public int setBalance(VirtualItem item, int balance, boolean notify) {
        int oldBalance;
        synchronized (this) {
            oldBalance = getBalance(item);
            StorageManager.getKeyValueStorage().setValue(keyBalance(item.getItemId()), String.valueOf(balance));
        }

        if (notify) {
            if (item instanceof VirtualCurrency) {
                BusProvider.getInstance().post(
                        new CurrencyBalanceChangedEvent((VirtualCurrency) item, balance, balance - oldBalance));
            } else {
                StoreUtils.LogError(TAG, "Item " + item.getItemId() + " is not a VirtualCurrency. Not posting an event.");
            }
        }

        return balance;
    }

    private static String keyBalance(String itemId) {
        return "balance." + itemId;
    }

    private static int parseBalance(String val) {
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
}
