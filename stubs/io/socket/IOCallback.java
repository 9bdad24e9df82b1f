/*
 * Stand-in: a small working replacement for the socket.io client's IOCallback, written for this
 * project from its callers. It is not the real socket.io java client.
 */
package io.socket;

import org.json.JSONObject;

/**
 * Receives what happens on a {@link SocketIO} connection. Every method is called on the
 * connection's background thread.
 */
public interface IOCallback {

    /** A frame {"message": {...}} arrived. */
    void onMessage(JSONObject json, IOAcknowledge ack);

    /** A frame {"message": "..."} arrived (non-object values come as their text). */
    void onMessage(String data, IOAcknowledge ack);

    /** Connecting failed. Reported at most about once a second per connection attempt. */
    void onError(SocketIOException socketIOException);

    /** The connection ended (closed by the server, broken, or {@link SocketIO#disconnect()}). */
    void onDisconnect();

    /** The TCP (and, for https, TLS) connection is up. */
    void onConnect();

    /**
     * An event frame {"name": event, "args": [...]} arrived. JSON arrays and objects come as
     * JSONArray and JSONObject, JSON null as null, other values as they are.
     */
    void on(String event, IOAcknowledge ack, Object... args);
}
