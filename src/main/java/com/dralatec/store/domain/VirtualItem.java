/*
 * Base type that gives every item a name and an item id, both fixed at construction, plus
 * resetBalance, which each subclass routes to its own storage.
 */
package com.dralatec.store.domain;

/**
 * The base of every item in the store's economy.
 */
public abstract class VirtualItem {

    private String mName;
    /**
     * Used as the suffix of the item's storage keys, such as "balance." plus this id.
     */
    private String mItemId;

    /**
     * @param name   the item's name.
     * @param itemId the item's id, unique in the economy.
     */
    public VirtualItem(String name, String itemId) {
        mName = name;
        mItemId = itemId;
    }

    public String getName() {
        return mName;
    }

    public String getItemId() {
        return mItemId;
    }

    /**
     * Replaces the balance of this item.
     *
     * @param balance the new balance.
     * @param notify  when true, the matching balance event is posted.
     * @return the balance after the change.
     */
    public abstract int resetBalance(int balance, boolean notify);
}
