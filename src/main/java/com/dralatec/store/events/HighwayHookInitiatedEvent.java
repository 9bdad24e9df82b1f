/*
 * Bus event holding a JSONObject of parameters, kept by reference and never copied.
 */
package com.dralatec.store.events;

import org.json.JSONObject;

public class HighwayHookInitiatedEvent {

    private JSONObject mParams;

    public HighwayHookInitiatedEvent(JSONObject params) {
        mParams = params;
    }

    public JSONObject getParams() {
        return mParams;
    }
}
