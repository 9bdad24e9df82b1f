/*
 * Runs the example game headlessly. It seeds the obscured preferences with the server URLs and a
 * device id, registers on the event bus, and starts the game activity and the storefront activity
 * that the game launches. It then pumps the main looper until both sync-finished events arrive or
 * 30 seconds pass, and prints the stored balances, the storefront files, the page the web view
 * loaded and every recorded bus event.
 */
package com.dralatec.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dralatec.store.BusProvider;
import com.dralatec.store.DralatecHighway;
import com.dralatec.store.data.ObscuredSharedPreferences;
import com.dralatec.store.data.StorageManager;
import com.dralatec.store.data.StoreInfo;
import com.dralatec.store.domain.NonConsumableItem;
import com.dralatec.store.domain.virtualCurrencies.VirtualCurrency;
import com.dralatec.store.domain.virtualGoods.EquippableVG;
import com.dralatec.store.domain.virtualGoods.UpgradeVG;
import com.dralatec.store.domain.virtualGoods.VirtualGood;
import com.dralatec.store.events.HighwayAssetsSyncFinishedEvent;
import com.dralatec.store.events.HighwayBalanceSyncFinishedEvent;
import com.dralatec.store.events.HighwayDrivewayMessageEvent;
import com.dralatec.store.storefront.StorefrontActivity;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Runs the example game on Robolectric, with DralatecHighway as the application, against the
 * highway server whose URLs the system properties highway.url and driveway.url give:
 * mvn -q -Pexample test -Dhighway.url=http://127.0.0.1:P/ -Ddriveway.url=http://127.0.0.1:Q/
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DralatecHighway.class)
public class ExampleLauncher {

    /**
     * Event descriptions in arrival order, guarded by their own monitor because the bus lets
     * events be posted from any thread.
     */
    private final List<String> mEvents = new ArrayList<String>();
    /**
     * Set once a HighwayBalanceSyncFinishedEvent is seen; together with mAssetsSynced it ends the
     * wait loop in run().
     */
    private boolean mBalancesSynced;
    private boolean mAssetsSynced;

    /**
     * Subscribes to Object, so Otto delivers every event posted on the bus here, whatever its
     * type; each event is recorded by its simple class name.
     */
    @Subscribe
    public void onEvent(Object event) {
        String name = event.getClass().getSimpleName();
        if (event instanceof HighwayDrivewayMessageEvent) {
            HighwayDrivewayMessageEvent message = (HighwayDrivewayMessageEvent) event;
            name += " " + message.getEvent() + " " + message.getMessage();
        }
        synchronized (mEvents) {
            mEvents.add(name);
            // The |= keeps a flag set once its event has been seen, so later events of other types
            // can't clear it.
            mBalancesSynced |= event instanceof HighwayBalanceSyncFinishedEvent;
            mAssetsSynced |= event instanceof HighwayAssetsSyncFinishedEvent;
        }
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ObscuredSharedPreferences prefs = new ObscuredSharedPreferences(
                app.getSharedPreferences("store.prefs", Context.MODE_PRIVATE));
        // Writes through the obscuring wrapper so the URLs are stored the way
        // ObscuredSharedPreferences reads them back; commit() writes before any activity starts. A
        // missing system property passes null on to the editor.
        prefs.edit().putString("II#PHW9", System.getProperty("highway.url"))
                .putString("II#OIS2", System.getProperty("driveway.url")).commit();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");
        // Registered before the activities start, so events posted during store initialization are
        // recorded too.
        BusProvider.getInstance().register(this);

        ActivityController<ExampleActivity> game = Robolectric.buildActivity(ExampleActivity.class).setup();
        // Robolectric doesn't launch started activities by itself, so the intent the game activity
        // started is taken from its shadow and used to build the storefront.
        Intent storefrontIntent = shadowOf(game.get()).getNextStartedActivity();
        ActivityController<StorefrontActivity> storefront =
                Robolectric.buildActivity(StorefrontActivity.class, storefrontIntent).setup();

        // Waits up to 30000 ms; each pass runs pending main-looper tasks and sleeps 100 ms so
        // background work can post results. If the syncs never finish, the test still goes on and
        // prints what it has.
        long until = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < until && !(mBalancesSynced && mAssetsSynced)) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // Give the driveway a moment to deliver its messages.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }

        System.out.println("== Balances");
        for (VirtualCurrency currency : StoreInfo.getCurrencies()) {
            System.out.println(currency.getItemId() + ": " + StorageManager.getVirtualCurrencyStorage().getBalance(currency));
        }
        for (VirtualGood good : StoreInfo.getGoods()) {
            String line = good.getItemId() + ": " + StorageManager.getVirtualGoodsStorage().getBalance(good);
            if (good instanceof EquippableVG) {
                line += ", equipped " + StorageManager.getVirtualGoodsStorage().isEquipped((EquippableVG) good);
            }
            UpgradeVG upgrade = StorageManager.getVirtualGoodsStorage().getCurrentUpgrade(good);
            if (upgrade != null) {
                line += ", upgrade " + upgrade.getItemId();
            }
            System.out.println(line);
        }
        for (NonConsumableItem item : StoreInfo.getNonConsumableItems()) {
            System.out.println(item.getItemId() + ": owned " + StorageManager.getNonConsumableItemsStorage().nonConsumableItemExists(item));
        }

        System.out.println("== Storefront files");
        printFiles(new File(app.getFilesDir(), "dralatec/storefront"), "dralatec/storefront");

        System.out.println("== Storefront page");
        ViewGroup content = storefront.get().findViewById(android.R.id.content);
        System.out.println(shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());

        // Tears the storefront down and idles about another second, so events posted while closing
        // are recorded before the list is printed.
        storefront.pause().stop().destroy();
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }

        System.out.println("== Highway events");
        synchronized (mEvents) {
            for (String event : mEvents) {
                System.out.println(event);
            }
        }
    }

    /**
     * Prints each leaf below file with its path from the start; listFiles() is null for a plain
     * file or a missing path, so a missing storefront directory prints as one line of 0 bytes.
     */
    private static void printFiles(File file, String path) {
        File[] children = file.listFiles();
        if (children == null) {
            System.out.println(path + " (" + file.length() + " bytes)");
            return;
        }
        for (File child : children) {
            printFiles(child, path + "/" + child.getName());
        }
    }
}
