/*
 * Bus event carrying the purchasable item involved; the reference is set once, with no setter.
 */
package com.dralatec.store.events;

import com.dralatec.store.domain.VirtualItem;

public class PlayPurchaseEvent {

    private VirtualItem mPurchasableVirtualItem;

    public PlayPurchaseEvent(VirtualItem purchasableVirtualItem) {
        mPurchasableVirtualItem = purchasableVirtualItem;
    }

    public VirtualItem getPurchasableVirtualItem() {
        return mPurchasableVirtualItem;
    }
}
