/*
 * Event carrying a single path string, set once by the constructor and returned by getPath.
 */
package com.dralatec.store.events;

public class HighwaySFPathChangedEvent {

    private String mPath = "";

    public HighwaySFPathChangedEvent(String path) {
        mPath = path;
    }

    public String getPath() {
        return mPath;
    }
}
