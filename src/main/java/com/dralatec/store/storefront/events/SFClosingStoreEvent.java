/*
 * An empty marker event with no fields; only its type carries meaning.
 */
package com.dralatec.store.storefront.events;

/**
 * Posted when the storefront activity closes.
 */
public class SFClosingStoreEvent {

    public SFClosingStoreEvent() {
    }
}
