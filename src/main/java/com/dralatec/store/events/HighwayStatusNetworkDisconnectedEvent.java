/*
 * Posted by NetworkStateReceiver when no active network is connected.
 */
package com.dralatec.store.events;

/**
 * Carries no data; receiving it is the whole signal.
 */
public class HighwayStatusNetworkDisconnectedEvent {
    public HighwayStatusNetworkDisconnectedEvent() {
    }
}
