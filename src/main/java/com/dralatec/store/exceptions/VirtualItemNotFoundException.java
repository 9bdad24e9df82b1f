/*
 * A checked exception, so every lookup must catch it; id "gem" gives a message ending in
 * "itemId=gem".
 */
package com.dralatec.store.exceptions;

/**
 * Thrown when no item of the economy has the searched item id.
 */
public class VirtualItemNotFoundException extends Exception {

    public VirtualItemNotFoundException(String itemId) {
        super("Virtual item was not found when searching with itemId=" + itemId);
    }
}
