/*
 * A good that can also be equipped; equip hands off to the goods storage, which writes the
 * equipped flag and can post the event.
 */
package com.dralatec.store.domain.virtualGoods;

import com.dralatec.store.data.StorageManager;

/**
 * A good that can be equipped.
 */
public class EquippableVG extends VirtualGood {

    public EquippableVG(String name, String itemId) {
        super(name, itemId);
    }

    /**
     * Marks this good as equipped.
     *
     * @param notify when true, posts a GoodEquippedEvent.
     */
    public void equip(boolean notify) {
        StorageManager.getVirtualGoodsStorage().equip(this, notify);
    }
}
