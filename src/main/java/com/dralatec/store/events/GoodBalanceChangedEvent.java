/*
 * Bus event with a good, its new balance and the change, built by the goods storage.
 */
package com.dralatec.store.events;

import com.dralatec.store.domain.virtualGoods.VirtualGood;

public class GoodBalanceChangedEvent {

    private VirtualGood mGood;
    private int mBalance;
    /**
     * Negative when the balance went down; 8 to 2 gives -6.
     */
    private int mAmountAdded;

    public GoodBalanceChangedEvent(VirtualGood good, int balance, int amountAdded) {
        mGood = good;
        mBalance = balance;
        mAmountAdded = amountAdded;
    }

    public VirtualGood getGood() {
        return mGood;
    }

    public int getBalance() {
        return mBalance;
    }

    public int getAmountAdded() {
        return mAmountAdded;
    }
}
