/*
 * Bus event naming the good whose equipped flag was just written as true.
 */
package com.dralatec.store.events;

import com.dralatec.store.domain.virtualGoods.EquippableVG;

public class GoodEquippedEvent {

    private EquippableVG mGood;

    public GoodEquippedEvent(EquippableVG good) {
        mGood = good;
    }

    public EquippableVG getGood() {
        return mGood;
    }
}
