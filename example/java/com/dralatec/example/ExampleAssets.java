/*
 * Supplies the example economy through the IStoreAssets getters. Each call returns a fresh array
 * over the same static item instances, so repeated calls hand out the same objects;
 * StoreInfo.setStoreAssets wraps these arrays when no economy is saved yet.
 */
package com.dralatec.example;

import com.dralatec.store.IStoreAssets;
import com.dralatec.store.domain.NonConsumableItem;
import com.dralatec.store.domain.virtualCurrencies.VirtualCurrency;
import com.dralatec.store.domain.virtualGoods.EquippableVG;
import com.dralatec.store.domain.virtualGoods.UpgradeVG;
import com.dralatec.store.domain.virtualGoods.VirtualGood;

/**
 * The example game's economy: a currency, a single-use good, an equippable good with one
 * upgrade and a non-consumable.
 */
public class ExampleAssets implements IStoreAssets {

    public static final VirtualCurrency COINS = new VirtualCurrency("Coins", "coins");
    public static final VirtualGood POTION = new VirtualGood("Potion", "potion");
    public static final EquippableVG SWORD = new EquippableVG("Sword", "sword");
    /**
     * The third argument is the id of the good this upgrade belongs to, here SWORD's "sword", so
     * StoreInfo.hasUpgrades("sword") is true once this economy is loaded.
     */
    public static final UpgradeVG SWORD_UP1 = new UpgradeVG("Sharp Sword", "sword_up1", "sword");
    public static final NonConsumableItem NO_ADS = new NonConsumableItem("No Ads", "no_ads");

    @Override
    public VirtualCurrency[] getCurrencies() {
        return new VirtualCurrency[]{COINS};
    }

    @Override
    public VirtualGood[] getGoods() {
        return new VirtualGood[]{POTION, SWORD, SWORD_UP1};
    }

    @Override
    public NonConsumableItem[] getNonConsumableItems() {
        return new NonConsumableItem[]{NO_ADS};
    }
}
