/*
 * Bus event holding the equippable good it names, and nothing else.
 */
package com.dralatec.store.events;

import com.dralatec.store.domain.virtualGoods.EquippableVG;

public class GoodUnEquippedEvent {

    private EquippableVG mGood;

    public GoodUnEquippedEvent(EquippableVG good) {
        mGood = good;
    }

    public EquippableVG getGood() {
        return mGood;
    }
}
