/*
 * Bus event that pairs a good with the upgrade just recorded as its current one. It is posted
 * after the goods storage writes the upgrade id, and the upgrade is null when that id was cleared.
 */
package com.dralatec.store.events;

import com.dralatec.store.domain.virtualGoods.UpgradeVG;
import com.dralatec.store.domain.virtualGoods.VirtualGood;

public class GoodUpgradeEvent {

    private VirtualGood mGood;
    private UpgradeVG mCurrentUpgrade;

    /**
     * @param currentUpgrade the good's new current upgrade, null when it has none.
     */
    public GoodUpgradeEvent(VirtualGood good, UpgradeVG currentUpgrade) {
        mGood = good;
        mCurrentUpgrade = currentUpgrade;
    }

    public VirtualGood getGood() {
        return mGood;
    }

    public UpgradeVG getCurrentUpgrade() {
        return mCurrentUpgrade;
    }
}
