/*
 * Stand-in: a small working replacement for the socket.io client's IOAcknowledge, written for
 * this project from its callers. It is not the real socket.io java client.
 */
package io.socket;

/**
 * Lets a receiver answer a message or event. The replacement client has no acknowledgements on
 * the wire, so the instances it hands out do nothing.
 */
public interface IOAcknowledge {

    /**
     * Sends an acknowledgement with the given arguments (a no-op in this replacement).
     */
    void ack(Object... args);
}
