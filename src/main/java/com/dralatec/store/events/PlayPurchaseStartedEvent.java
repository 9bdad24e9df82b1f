/*
 * Bus event carrying the purchasable item involved; the reference is fixed at construction and has
 * no setter.
 */
package com.dralatec.store.events;

import com.dralatec.store.domain.VirtualItem;

public class PlayPurchaseStartedEvent {

    private VirtualItem mPurchasableVirtualItem;

    public PlayPurchaseStartedEvent(VirtualItem purchasableVirtualItem) {
        mPurchasableVirtualItem = purchasableVirtualItem;
    }

    public VirtualItem getPurchasableVirtualItem() {
        return mPurchasableVirtualItem;
    }
}
