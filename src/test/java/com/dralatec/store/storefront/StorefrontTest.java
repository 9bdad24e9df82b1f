/*
 * Opens the storefront from a plain activity. It checks that the WebView loads index.html from the
 * storefront files folder with JavaScript on and that opening posts store_open. Currency updates,
 * a reload and a new base path must each reach the page once the main looper idles. Closing the
 * activity must post store_close, and a later message must load nothing. The master key is written
 * into the obscured store.prefs before events are recorded and the store opens.
 */
package com.dralatec.store.storefront;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dralatec.store.DralatecApp;
import com.dralatec.store.StandIn;
import com.dralatec.store.data.ObscuredSharedPreferences;
import com.dralatec.store.storefront.events.SFClosingStoreEvent;
import com.dralatec.store.storefront.events.SFOpeningStoreEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StorefrontTest {

    @Test
    public void opensShowsAndClosesTheStore() throws Exception {
        StandIn standIn = new StandIn().start();
        standIn.pointSettings();
        // The value "mk" goes under key BB#G77 through ObscuredSharedPreferences, and commit
        // writes it at once, before openStore reads any settings.
        new ObscuredSharedPreferences(DralatecApp.getAppContext().getSharedPreferences("store.prefs", Context.MODE_PRIVATE))
                .edit().putString("BB#G77", "mk").commit();
        standIn.recordEvents();

        Activity game = Robolectric.setupActivity(Activity.class);
        StorefrontController.getInstance().openStore(game);
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(StorefrontActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<StorefrontActivity> store = Robolectric.buildActivity(StorefrontActivity.class, intent).setup();

        WebView web = (WebView) ((ViewGroup) store.get().findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView page = shadowOf(web);
        // The expected file URL of the storefront folder under the app's files dir; the _bkp check
        // below uses the same base.
        String base = "file://" + DralatecApp.getAppContext().getFilesDir() + "/dralatec/storefront";
        assertEquals(base + "/index.html", page.getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals(1, standIn.count(SFOpeningStoreEvent.class));
        standIn.await("POST /fastlane", "\"eventName\":\"store_open\"");

        // No balances were set, so setCurrencies receives an empty object.
        StorefrontController.getInstance().updateCurrenciesOnScreen();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:dralatec.setCurrencies({})", page.getLastLoadedUrl());
        StorefrontController.getInstance().reloadWeb();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(base + "/index.html", page.getLastLoadedUrl());
        // Only the base path changes here; after idling, the open page has loaded index.html from
        // the new base.
        StorefrontWebView.setSFBasePath(base + "_bkp");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(base + "_bkp/index.html", page.getLastLoadedUrl());

        // Runs the close in Android's order, pause, stop, destroy; destroy leaves one
        // SFClosingStoreEvent.
        store.pause().stop().destroy();
        assertEquals(1, standIn.count(SFClosingStoreEvent.class));
        standIn.await("POST /fastlane", "\"eventName\":\"store_close\"");
        // After close, a message to JS loads nothing, so the last URL is still the _bkp index.
        StorefrontController.getInstance().sendMessageToJS("late");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(base + "_bkp/index.html", page.getLastLoadedUrl());
        standIn.stop();
    }
}
