/*
 * Lazily builds one instance of each storage behind synchronized getters, so concurrent first
 * calls still share a single object. The key-value storage opens its database with DralatecApp's
 * context, so it must not be requested before that context is set. NonConsumableItemsStorage
 * reaches it through getKeyValueStorage().
 */
package com.dralatec.store.data;

import com.dralatec.store.DralatecApp;

/**
 * Creates, on first use, the one instance of each storage of the library.
 */
public class StorageManager {

    private static KeyValueStorage sKeyValueStorage = null;
    private static VirtualCurrencyStorage sVirtualCurrencyStorage = null;
    private static VirtualGoodsStorage sVirtualGoodsStorage = null;
    private static NonConsumableItemsStorage sNonConsumableItemsStorage = null;

    public static synchronized KeyValueStorage getKeyValueStorage() {
        if (sKeyValueStorage == null) {
            // The single KeyValDatabase is created here and shared by every user of this storage.
            sKeyValueStorage = new KeyValueStorage(new KeyValDatabase(DralatecApp.getAppContext()));
        }
        return sKeyValueStorage;
    }

    public static synchronized VirtualCurrencyStorage getVirtualCurrencyStorage() {
        if (sVirtualCurrencyStorage == null) {
            sVirtualCurrencyStorage = new VirtualCurrencyStorage();
        }
        return sVirtualCurrencyStorage;
    }

    public static synchronized VirtualGoodsStorage getVirtualGoodsStorage() {
        if (sVirtualGoodsStorage == null) {
            sVirtualGoodsStorage = new VirtualGoodsStorage();
        }
        return sVirtualGoodsStorage;
    }

    public static synchronized NonConsumableItemsStorage getNonConsumableItemsStorage() {
        if (sNonConsumableItemsStorage == null) {
            sNonConsumableItemsStorage = new NonConsumableItemsStorage();
        }
        return sNonConsumableItemsStorage;
    }

    private StorageManager() {
    }
}
