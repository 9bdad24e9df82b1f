/*
 * Bus event carrying the purchasable item involved; the reference is fixed at construction and has
 * no setter.
 */
package com.dralatec.store.events;

import com.dralatec.store.domain.VirtualItem;

public class PlayPurchaseCancelledEvent {

    private VirtualItem mPurchasableVirtualItem;

    public PlayPurchaseCancelledEvent(VirtualItem purchasableVirtualItem) {
        mPurchasableVirtualItem = purchasableVirtualItem;
    }

    public VirtualItem getPurchasableVirtualItem() {
        return mPurchasableVirtualItem;
    }
}
