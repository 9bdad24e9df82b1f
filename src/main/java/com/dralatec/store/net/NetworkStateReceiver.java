/*
 * Turns connectivity broadcasts into bus events. onReceive ignores the intent and asks
 * ConnectivityManager for the current state instead. isNetworkAvailable can also be called
 * directly, just to query that state.
 */
package com.dralatec.store.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dralatec.store.BusProvider;
import com.dralatec.store.DralatecApp;
import com.dralatec.store.StoreUtils;
import com.dralatec.store.events.HighwayStatusNetworkConnectedEvent;
import com.dralatec.store.events.HighwayStatusNetworkDisconnectedEvent;

/**
 * Receives the connectivity broadcasts (see the manifest) and tells the bus whether the network
 * is connected.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    private static final String TAG = "DRALATEC NetworkStateReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        StoreUtils.LogDebug(TAG, "Network state changed.");
        // An event is posted on every broadcast, even when the connected state didn't change.
        isNetworkAvailable(true);
    }

    /**
     * Tells whether the active network is connected.
     *
     * @param postEvent whether to also post HighwayStatusNetworkConnectedEvent or
     *                  HighwayStatusNetworkDisconnectedEvent.
     */
    public static boolean isNetworkAvailable(boolean postEvent) {
        ConnectivityManager cm = (ConnectivityManager) DralatecApp.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, which counts as
        // disconnected.
        boolean connected = info != null && info.isConnected();

        if (postEvent) {
            // With postEvent true, exactly one of the two events is posted per call.
            BusProvider.getInstance().post(connected ? new HighwayStatusNetworkConnectedEvent()
                    : new HighwayStatusNetworkDisconnectedEvent());
        }
        return connected;
    }
}
