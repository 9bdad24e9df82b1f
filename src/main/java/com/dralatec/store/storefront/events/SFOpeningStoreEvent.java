/*
 * A marker event with no fields; subscribers react to its type alone.
 */
package com.dralatec.store.storefront.events;

/**
 * Posted when the storefront activity opens.
 */
public class SFOpeningStoreEvent {

    public SFOpeningStoreEvent() {
    }
}
