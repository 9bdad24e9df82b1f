/*
 * Keeps a Socket.IO connection to the Driveway server open while the storefront is open, driven by
 * SFOpeningStoreEvent and SFClosingStoreEvent from the bus. connect builds a fresh socket from the
 * stored URL. The shared callback sends a deviceId and masterKey message once connected and calls
 * connect again on every error. Incoming "driveway:native:messages" arrays are dispatched per
 * element to syncers, preference writes or the bus, and "driveway:storefront:messages" elements go
 * to StorefrontController. mSocketIO and mNeedToDisconnect are shared by bus handlers and socket
 * callbacks and are guarded by the instance lock.
 */
package com.dralatec.store.driveway;

import android.content.Context;
import android.content.SharedPreferences;

import com.dralatec.store.BusProvider;
import com.dralatec.store.Dralatec;
import com.dralatec.store.DralatecApp;
import com.dralatec.store.StoreUtils;
import com.dralatec.store.data.ObscuredSharedPreferences;
import com.dralatec.store.events.HighwayDrivewayMessageEvent;
import com.dralatec.store.hotlanes.AsyncAssetsAndMetadataSyncer;
import com.dralatec.store.hotlanes.AsyncBalanceSyncer;
import com.dralatec.store.storefront.StorefrontController;
import com.dralatec.store.storefront.events.SFClosingStoreEvent;
import com.dralatec.store.storefront.events.SFOpeningStoreEvent;
import com.squareup.otto.Subscribe;

import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;

import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DrivewayMessenger {
    /**
     * Used when no URL is stored under the "II#OIS2" preference.
     */
    public static final String DRIVEWAY_URL = "https://driveway.example/";

    private static final String TAG = "DRALATEC/DrivewayMessenger";

    /**
     * Null when no connection is wanted or none has been made; a non-null socket may still be
     * connecting.
     */
    private SocketIO mSocketIO;
    /**
     * Set when the store closes while the socket is still connecting; onConnect sees it, clears it
     * and drops the socket.
     */
    private boolean mNeedToDisconnect = false;

    private IOCallback mIOCallback;


    public DrivewayMessenger() {
        StoreUtils.LogDebug(TAG, "DrivewayMessenger initializing...");

        // Registering here lets the @Subscribe methods receive store open and close events for as
        // long as the bus holds this instance.
        BusProvider.getInstance().register(this);

        // Get default system SSL factory
        try {
            // Sets the SSL context process-wide for every SocketIO socket; on failure it is only
            // logged and construction continues.
            SocketIO.setDefaultSSLSocketFactory(
                    SSLContext.getInstance("Default"));
        } catch (NoSuchAlgorithmException e) {
            StoreUtils.LogError(TAG, "Can't initialize Driveway! (SSL Factory)");
            e.printStackTrace();
        }

        // Built once and passed to every socket that connect creates, so callbacks from an old
        // socket reach the same handlers.
        mIOCallback = new IOCallback() {
            @Override
            public void onMessage(JSONObject json, IOAcknowledge ack) {
                try {
                    StoreUtils.LogDebug(TAG, "Server said (JSON):" + json.toString(2));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onMessage(String data, IOAcknowledge ack) {
                StoreUtils.LogDebug(TAG, "Server said: " + data);
            }

            @Override
            public void onError(SocketIOException socketIOException) {
                StoreUtils.LogError(TAG, "an Error occured");
                socketIOException.printStackTrace();
                // Each error starts one connect, which disconnects the current socket and opens a
                // new one to the stored URL.
                connect();
            }

            @Override
            public void onDisconnect() {
                StoreUtils.LogDebug(TAG, "Connection terminated.");
            }

            @Override
            public void onConnect() {
                StoreUtils.LogDebug(TAG, "Driveway connected !");
                // Runs on the socket's thread: the store events change the same fields.
                synchronized (DrivewayMessenger.this) {
                    // A null socket means the store closed and the socket was already dropped, so
                    // there is nothing to greet or close.
                    if (mSocketIO == null) {
                        return;
                    }
                    if (mNeedToDisconnect) {
                        mNeedToDisconnect = false;
                        mSocketIO.disconnect();
                        mSocketIO = null;
                    } else {
                        try {
                            JSONObject jsonObj = new JSONObject();
                            jsonObj.put("deviceId", StoreUtils.deviceId());
                            jsonObj.put("masterKey", Dralatec.getMasterKey());
                            // The welcome message identifies the device and app, and is sent only
                            // when the socket is kept open.
                            mSocketIO.emit("driveway:messages", jsonObj);
                        } catch (JSONException e) {
                            StoreUtils.LogError(TAG, "Can't send Driveway welcome message to server.");
                        }
                    }
                }
            }

            @Override
            public void on(String event, IOAcknowledge ack, Object... args) {
                StoreUtils.LogDebug(TAG, "Received an event '" + event + "'");
                // Matched by prefix, and the full event name goes to handleMessage, which matches
                // exact names such as "driveway:native:messages:sync_balances_now".
                if (event.startsWith("driveway:native:messages")) {
                    try {
                        // args[0] must be a JSONArray; any other type throws ClassCastException,
                        // which is logged, and each element is passed on as text.
                        JSONArray arr = (JSONArray)args[0];
                        if (arr != null) {
                            for (int i=0; i<arr.length(); i++) {
                                handleMessage(event, arr.get(i).toString());
                            }
                        }
                    } catch (ClassCastException e) {
                        StoreUtils.LogError(TAG, "Couldn't cast Driveway message (NATIVE).");
                    } catch (JSONException e) {
                        StoreUtils.LogError(TAG, "There was an error while trying to get an element from the messages array. (NATIVE)");
                    }
                } else if (event.startsWith("driveway:storefront:messages")) {
                    try {
                        JSONArray arr = (JSONArray)args[0];
                        if (arr != null) {
                            for (int i=0; i<arr.length(); i++) {
                                // Each element is forwarded as text, one call per message, in
                                // array order.
                                StorefrontController.getInstance().sendMessageToJS(arr.get(i).toString());
                            }
                        }
                    } catch (ClassCastException e) {
                        StoreUtils.LogDebug(TAG, "Couldn't cast Drivaway message (SF).");
                    } catch (JSONException e) {
                        StoreUtils.LogError(TAG, "There was an error while trying to get an element from the messages array. (SF)");
                    }
                }
            }
        };
    }

    @Subscribe
    public synchronized void onSFClosingStore(SFClosingStoreEvent sfClosingStoreEvent) {
        StoreUtils.LogDebug(TAG, "Closing driveway b/c store is closing.");

        // A connected socket is closed at once. One still connecting is flagged so that onConnect
        // closes it. With no socket nothing happens.
        if (mSocketIO != null && mSocketIO.isConnected()) {
            mSocketIO.disconnect();
            mSocketIO = null;
        } else if (mSocketIO != null) {
            mNeedToDisconnect = true;
        }
    }

    @Subscribe
    public synchronized void onSFOpeningStore(SFOpeningStoreEvent sfOpeningStoreEvent) {
        StoreUtils.LogDebug(TAG, "Opening driveway b/c store is opening.");

        // Clearing the flag keeps a socket that is still connecting from being closed in
        // onConnect; connect then replaces any socket that is not connected.
        if (mSocketIO == null || !mSocketIO.isConnected()) {
            mNeedToDisconnect = false;
            connect();
        }
    }

    private void handleMessage(String event, String msg) {
        // Each case matches the full event name; for change_balance_sync_time the message must be
        // integer text, so "6" stores 6 under PREFS_HOURDIFF_BALANCE.
        if (event.equals("driveway:native:messages:sync_balances_now")) {
            AsyncBalanceSyncer.getInstance().start();
        } else if (event.equals("driveway:native:messages:sync_assets_now")) {
            AsyncAssetsAndMetadataSyncer.getInstance().start();
        } else if (event.equals("driveway:native:messages:change_balance_sync_time")) {
            SharedPreferences prefs = DralatecApp.getAppContext().getSharedPreferences("store.prefs", Context.MODE_PRIVATE);
            ObscuredSharedPreferences obscPref = new ObscuredSharedPreferences(prefs);
            ObscuredSharedPreferences.Editor editor = obscPref.edit();

            editor.putInt(AsyncBalanceSyncer.PREFS_HOURDIFF_BALANCE, Integer.parseInt(msg));
            editor.commit();
        } else if (event.equals("driveway:native:messages:change_assets_sync_time")) {
            SharedPreferences prefs = DralatecApp.getAppContext().getSharedPreferences("store.prefs", Context.MODE_PRIVATE);
            ObscuredSharedPreferences obscPref = new ObscuredSharedPreferences(prefs);
            ObscuredSharedPreferences.Editor editor = obscPref.edit();

            editor.putInt(AsyncAssetsAndMetadataSyncer.PREFS_HOURDIFF_META, Integer.parseInt(msg));
            editor.commit();
        } else if (event.equals("driveway:native:messages:change_highway_url")) {
            SharedPreferences prefs = DralatecApp.getAppContext().getSharedPreferences("store.prefs", Context.MODE_PRIVATE);
            ObscuredSharedPreferences obscPref = new ObscuredSharedPreferences(prefs);
            ObscuredSharedPreferences.Editor editor = obscPref.edit();

            // Writes the preference HighwayConfig reads; because HighwayConfig caches its URL, a
            // process that already read it keeps the old value.
            editor.putString("II#PHW9", msg);
            editor.commit();
        } else {
            // Any other native event goes out on the bus with its name and message text for other
            // subscribers.
            BusProvider.getInstance().post(new HighwayDrivewayMessageEvent(event, msg));
        }
    }

    /**
     * Synchronized because both the socket callback thread and the bus handlers call it and both
     * replace mSocketIO.
     */
    private synchronized void connect() {
        String dwUrl = DRIVEWAY_URL;

        SharedPreferences prefs = DralatecApp.getAppContext().getSharedPreferences("store.prefs", Context.MODE_PRIVATE);
        ObscuredSharedPreferences obscuredPrefs = new ObscuredSharedPreferences(prefs);
        // A stored URL overrides DRIVEWAY_URL; it is read on every connect, so a new value applies
        // from the next reconnect.
        dwUrl = obscuredPrefs.getString("II#OIS2", dwUrl);

        try {
            // The socket being replaced may still be connecting: it is closed, not left open.
            if (mSocketIO != null) {
                mSocketIO.disconnect();
            }
            mSocketIO = new SocketIO(dwUrl);
            StoreUtils.LogDebug(TAG, "Driveway is connecting ... " + dwUrl);
            mSocketIO.connect(mIOCallback);
        } catch (MalformedURLException e) {
            // If the URL is malformed no new socket is made, and mSocketIO still refers to the
            // socket just disconnected.
            StoreUtils.LogError(TAG, "Can't initialize Driveway!");
            e.printStackTrace();
        }
    }
}
