/*
 * Hands out one shared Otto bus; ThreadEnforcer.ANY lets events be posted and handlers registered
 * from any thread, not only the main one.
 */
package com.dralatec.store;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * Holds the one event bus of the library. Events may be posted from any thread.
 */
public final class BusProvider {

    private static final Bus BUS = new Bus(ThreadEnforcer.ANY);

    public static Bus getInstance() {
        return BUS;
    }

    private BusProvider() {
    }
}
