/*
 * Bus event with two strings, an event name and a message, stored as given and read back through
 * getters.
 */
package com.dralatec.store.events;

/**
 * A driveway message that the library doesn't handle itself, handed on to the game.
 */
public class HighwayDrivewayMessageEvent {

    private String mEvent;
    private String mMessage;

    public HighwayDrivewayMessageEvent(String event, String message) {
        mEvent = event;
        mMessage = message;
    }

    public String getEvent() {
        return mEvent;
    }

    public String getMessage() {
        return mMessage;
    }
}
