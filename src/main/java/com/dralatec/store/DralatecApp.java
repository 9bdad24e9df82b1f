/*
 * Saves the application context in a static field in onCreate. Code without a Context, such as
 * StoreUtils, Obscure and StorageManager, then reaches it through getAppContext().
 */
package com.dralatec.store;

import android.app.Application;
import android.content.Context;

/**
 * The application class of the DRALATEC library. Keeps the application context so that the rest of
 * the library can reach it statically.
 */
public class DralatecApp extends Application {

    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
    }

    /**
     * @return the application context, or null before onCreate() ran.
     */
    public static Context getAppContext() {
        return sContext;
    }
}
