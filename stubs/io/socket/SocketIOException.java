/*
 * Stand-in: a small working replacement for the socket.io client's SocketIOException, written for
 * this project from its callers. It is not the real socket.io java client.
 */
package io.socket;

/**
 * Reports a failed or broken connection to {@link IOCallback#onError(SocketIOException)}.
 */
public class SocketIOException extends Exception {

    /**
     * Wraps the connect failure's cause for IOCallback.onError.
     */
    private static final long serialVersionUID = 1L;

    public SocketIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
