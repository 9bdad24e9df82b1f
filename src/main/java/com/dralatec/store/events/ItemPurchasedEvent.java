/*
 * Bus event carrying the purchasable item involved; the reference is set once, with no setter.
 */
package com.dralatec.store.events;

import com.dralatec.store.domain.VirtualItem;

public class ItemPurchasedEvent {

    private VirtualItem mPurchasableVirtualItem;

    public ItemPurchasedEvent(VirtualItem purchasableVirtualItem) {
        mPurchasableVirtualItem = purchasableVirtualItem;
    }

    public VirtualItem getPurchasableVirtualItem() {
        return mPurchasableVirtualItem;
    }
}
