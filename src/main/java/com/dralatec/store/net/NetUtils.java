/*
 * Sends a JSON body to a url as an HTTP POST with the Apache client and returns the raw response.
 */
package com.dralatec.store.net;

import com.dralatec.store.StoreUtils;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class NetUtils {

    private static final String TAG = "DRALATEC NetUtils";

    /**
     * POSTs the given JSON (UTF-8, application/json) to the given url.
     *
     * @return the server's response; its entity is left for the caller to read.
     * @throws IOException when the server can't be reached.
     */
    public static HttpResponse post(JSONObject json, String url) throws IOException {
        StoreUtils.LogDebug(TAG, "POST " + url);

        HttpPost post = new HttpPost(url);
        StringEntity entity = new StringEntity(json.toString(), "UTF-8");
        entity.setContentType("application/json");
        post.setEntity(entity);

        // A new DefaultHttpClient is built for each call, so no connection state is shared between
        // posts. execute throws IOException when the transport fails, while an HTTP error status
        // still comes back as a response.
        return new DefaultHttpClient().execute(post);
    }
}
