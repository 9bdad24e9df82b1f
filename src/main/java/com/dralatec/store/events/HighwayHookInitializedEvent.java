/*
 * Bus event holding a JSONObject of parameters, kept by reference rather than copied.
 */
package com.dralatec.store.events;

import org.json.JSONObject;

public class HighwayHookInitializedEvent {

    private JSONObject mParams;

    public HighwayHookInitializedEvent(JSONObject params) {
        mParams = params;
    }

    public JSONObject getParams() {
        return mParams;
    }
}
