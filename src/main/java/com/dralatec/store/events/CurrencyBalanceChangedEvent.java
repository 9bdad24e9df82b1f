/*
 * Bus event with a currency, its new balance and the change that led to it.
 */
package com.dralatec.store.events;

import com.dralatec.store.domain.virtualCurrencies.VirtualCurrency;

public class CurrencyBalanceChangedEvent {

    private VirtualCurrency mCurrency;
    private int mBalance;
    /**
     * New balance minus the old one, so it is negative on a decrease; 5 to 8 gives 3.
     */
    private int mAmountAdded;

    public CurrencyBalanceChangedEvent(VirtualCurrency currency, int balance, int amountAdded) {
        mCurrency = currency;
        mBalance = balance;
        mAmountAdded = amountAdded;
    }

    public VirtualCurrency getCurrency() {
        return mCurrency;
    }

    public int getBalance() {
        return mBalance;
    }

    public int getAmountAdded() {
        return mAmountAdded;
    }
}
