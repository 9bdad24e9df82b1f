/*
 * Declares the three getters that StoreInfo.setStoreAssets reads to build the economy when the
 * key-value DB holds none.
 */
package com.dralatec.store;

import com.dralatec.store.domain.NonConsumableItem;
import com.dralatec.store.domain.virtualCurrencies.VirtualCurrency;
import com.dralatec.store.domain.virtualGoods.VirtualGood;

/**
 * Defines the game's economy: its currencies, goods and non-consumable items.
 */
public interface IStoreAssets {

    VirtualCurrency[] getCurrencies();

    VirtualGood[] getGoods();

    NonConsumableItem[] getNonConsumableItems();
}
