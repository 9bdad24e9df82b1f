/*
 * Stand-in: a small working replacement for the socket.io client, written for this project from
 * its only caller (DrivewayMessenger). It is not the real socket.io java client and does not speak
 * the socket.io protocol. It talks plain TCP (TLS for https URLs) with one JSON object per line,
 * UTF-8, each line ended by '\n':
 *   event frame:   {"name": "<event>", "args": [ ... ]}
 *   message frame: {"message": "<text>"} or {"message": { ... }}
 * The URL gives only host and port (80 for http, 443 for https); its path is ignored.
 */
package io.socket;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.Charset;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One connection to a driveway server. {@link #connect(IOCallback)} starts a background thread
 * that connects, reports {@link IOCallback#onConnect()}, hands every received frame to the
 * callback and reports {@link IOCallback#onDisconnect()} once when the connection ends. A failed
 * connection is reported through {@link IOCallback#onError(SocketIOException)} about one second
 * after the failure, so a caller that reconnects from onError does not spin. Each object connects
 * at most once; make a new one to reconnect.
 */
public class SocketIO {

    /**
     * Runs one line-based JSON connection per object. connect marks the object started and spawns
     * a daemon thread; its runConnection opens the socket, publishes the socket and writer under
     * mLock, calls onConnect, and then feeds each line to dispatch until EOF or an IOException,
     * finally calling onDisconnect. emit may run on any thread: it reads the writer under mLock
     * and writes under mWriteLock, so whole frames from concurrent emits never interleave.
     * disconnect sets mClosed and closes whatever socket setSocket last recorded, which aborts a
     * pending connect, handshake or read. Once mClosed is set every later step gives up, so an
     * object never reconnects.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final long ERROR_DELAY_MS = 1000;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** Acknowledgements are not part of this wire format, so receivers get a no-op. */
    private static final IOAcknowledge NO_ACK = new IOAcknowledge() {
        @Override
        public void ack(Object... args) {
        }
    };

    private static volatile SSLContext sDefaultSSLContext;

    private final URL mUrl;

    private final Object mLock = new Object();
    private final Object mWriteLock = new Object();
    private Socket mSocket;      // guarded by mLock
    private Writer mWriter;      // guarded by mLock
    private boolean mStarted;    // guarded by mLock
    private boolean mClosed;     // guarded by mLock
    private volatile boolean mConnected;

    /**
     * @param url http://host[:port]/ or https://host[:port]/
     * @throws MalformedURLException when the URL can't be parsed, is not http(s) or has no host.
     */
    public SocketIO(String url) throws MalformedURLException {
        mUrl = new URL(url);
        String protocol = mUrl.getProtocol();
        if (!"http".equals(protocol) && !"https".equals(protocol)) {
            throw new MalformedURLException("Only http and https URLs are supported: " + url);
        }
        if (mUrl.getHost() == null || mUrl.getHost().length() == 0) {
            throw new MalformedURLException("No host in URL: " + url);
        }
    }

    /**
     * Sets the SSL context whose socket factory is used for https URLs. Without one, the
     * platform's default SSL socket factory is used.
     */
    public static void setDefaultSSLSocketFactory(SSLContext sslContext) {
        sDefaultSSLContext = sslContext;
    }

    /**
     * Starts connecting on a background thread; all callback methods run on that thread. Does
     * nothing if this object was already connected or disconnected.
     */
    public void connect(final IOCallback callback) {
        synchronized (mLock) {
            if (mStarted || mClosed) {
                log("connect() ignored: this SocketIO was already used.");
                return;
            }
            mStarted = true;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                runConnection(callback);
            }
        }, "SocketIO " + mUrl.getHost() + ":" + port());
        thread.setDaemon(true);
        thread.start();
    }

    public boolean isConnected() {
        return mConnected;
    }

    /**
     * Sends {"name": event, "args": [...]}. JSONObject/JSONArray arguments are sent as JSON,
     * null as JSON null. Dropped (with a log line) when not connected.
     */
    public void emit(String event, Object... args) {
        String frame;
        try {
            JSONArray arr = new JSONArray();
            if (args != null) {
                for (Object arg : args) {
                    arr.put(arg == null ? JSONObject.NULL : arg);
                }
            }
            JSONObject obj = new JSONObject();
            obj.put("name", event);
            obj.put("args", arr);
            frame = obj.toString();
        } catch (JSONException e) {
            log("emit(" + event + ") dropped: " + e.getMessage());
            return;
        }
        if (frame == null) {
            // org.json's toString() gives null when a value can't be written (e.g. NaN).
            log("emit(" + event + ") dropped: arguments can't be written as JSON.");
            return;
        }

        Writer writer;
        synchronized (mLock) {
            writer = mConnected ? mWriter : null;
        }
        if (writer == null) {
            log("emit(" + event + ") dropped: not connected.");
            return;
        }
        synchronized (mWriteLock) {
            try {
                writer.write(frame);
                writer.write('\n');
                writer.flush();
            } catch (IOException e) {
                // The reader thread sees the closed socket and reports onDisconnect.
                log("emit(" + event + ") failed: " + e);
                closeSocket();
            }
        }
    }

    /**
     * Closes the connection. If it was up, the background thread then calls onDisconnect once.
     * A connection attempt still in progress is abandoned without onError.
     */
    public void disconnect() {
        synchronized (mLock) {
            mClosed = true;
            mConnected = false;
            closeQuietly(mSocket);
        }
    }

    private void runConnection(IOCallback callback) {
        Socket socket;
        BufferedReader reader;
        Writer writer;
        try {
            socket = open();
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF8));
            writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), UTF8));
        } catch (Exception e) {
            closeSocket();
            if (!isClosed()) {
                sleepQuietly(ERROR_DELAY_MS);
                if (!isClosed()) {
                    callback.onError(new SocketIOException("Could not connect to " + mUrl, e));
                }
            }
            return;
        }

        synchronized (mLock) {
            if (mClosed) {
                closeQuietly(socket);
                return;
            }
            mSocket = socket;
            mWriter = writer;
            mConnected = true;
        }

        try {
            try {
                callback.onConnect();
            } catch (RuntimeException e) {
                log("onConnect() threw " + e);
                e.printStackTrace();
            }
            String line;
            while ((line = reader.readLine()) != null) {
                dispatch(callback, line);
            }
        } catch (IOException e) {
            // Broken connection, or closed by disconnect(): ends like EOF.
        } finally {
            synchronized (mLock) {
                mClosed = true;
                mConnected = false;
                mWriter = null;
                closeQuietly(mSocket);
            }
            callback.onDisconnect();
        }
    }

    /** Opens the TCP connection, and TLS on top of it for https. */
    private Socket open() throws IOException {
        String host = mUrl.getHost();
        int port = port();
        Socket raw = new Socket();
        setSocket(raw);
        raw.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
        if (!"https".equals(mUrl.getProtocol())) {
            return raw;
        }

        SSLContext context = sDefaultSSLContext;
        SSLSocketFactory factory = context != null
                ? context.getSocketFactory()
                : (SSLSocketFactory) SSLSocketFactory.getDefault();
        SSLSocket ssl = (SSLSocket) factory.createSocket(raw, host, port, true);
        setSocket(ssl);
        SSLParameters params = ssl.getSSLParameters();
        params.setEndpointIdentificationAlgorithm("HTTPS");
        ssl.setSSLParameters(params);
        ssl.setSoTimeout(CONNECT_TIMEOUT_MS);
        ssl.startHandshake();
        ssl.setSoTimeout(0);
        return ssl;
    }

    private static void dispatch(IOCallback callback, String line) {
        if (line.trim().length() == 0) {
            return;
        }
        try {
            JSONObject frame = new JSONObject(line);
            if (frame.has("name")) {
                Object rawArgs = frame.opt("args");
                Object[] args;
                if (rawArgs instanceof JSONArray) {
                    JSONArray arr = (JSONArray) rawArgs;
                    args = new Object[arr.length()];
                    for (int i = 0; i < args.length; i++) {
                        args[i] = plain(arr.opt(i));
                    }
                } else if (rawArgs == null) {
                    args = new Object[0];
                } else {
                    args = new Object[] { plain(rawArgs) };
                }
                callback.on(frame.getString("name"), NO_ACK, args);
            } else if (frame.has("message")) {
                Object message = frame.get("message");
                if (message instanceof JSONObject) {
                    callback.onMessage((JSONObject) message, NO_ACK);
                } else {
                    Object value = plain(message);
                    callback.onMessage(value == null ? null : value.toString(), NO_ACK);
                }
            } else {
                log("Ignoring a frame with neither name nor message: " + line);
            }
        } catch (JSONException e) {
            log("Ignoring a frame that is not a JSON object: " + line);
        } catch (RuntimeException e) {
            log("Callback threw " + e + " for frame: " + line);
            e.printStackTrace();
        }
    }

    /** JSON null becomes Java null; everything else is passed as it is. */
    private static Object plain(Object value) {
        return value == JSONObject.NULL ? null : value;
    }

    private int port() {
        return mUrl.getPort() != -1 ? mUrl.getPort() : mUrl.getDefaultPort();
    }

    private void setSocket(Socket socket) throws IOException {
        synchronized (mLock) {
            if (mClosed) {
                closeQuietly(socket);
                throw new IOException("Disconnected while connecting.");
            }
            mSocket = socket;
        }
    }

    private void closeSocket() {
        synchronized (mLock) {
            closeQuietly(mSocket);
        }
    }

    private boolean isClosed() {
        synchronized (mLock) {
            return mClosed;
        }
    }

    private static void closeQuietly(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    private static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void log(String msg) {
        System.err.println("SocketIO (stand-in): " + msg);
    }
}
