/*
 * Carries no data, so the class type itself is the only information an instance holds.
 */
package com.dralatec.store.events;

public class HighwayInitFinishedEvent {
    public HighwayInitFinishedEvent() {
    }
}
