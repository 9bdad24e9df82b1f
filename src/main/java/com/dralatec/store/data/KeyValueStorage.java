/*
 * Sits over KeyValDatabase and passes values through Obscure on the way in and out, keeping keys
 * as given so they can still be matched. The NonEncrypted methods bypass Obscure. In both styles,
 * storing null deletes the key, so a later read returns null.
 */
package com.dralatec.store.data;

import com.dralatec.store.StoreUtils;

import java.util.HashMap;

/**
 * Reads and writes the key-value DB. Keys stay plain; values are obscured, except in the
 * NonEncrypted methods.
 */
public class KeyValueStorage {
    private static final String TAG = "DRALATEC KeyValueStorage";

    private KeyValDatabase mKvDatabase;

    KeyValueStorage(KeyValDatabase kvDatabase) {
        mKvDatabase = kvDatabase;
    }

    /**
     * @return the unobscured value stored under key, or null when absent or unreadable.
     */
    public String getValue(String key) {
        String obscured = mKvDatabase.getKeyVal(key);
        if (obscured == null) {
            return null;
        }

        // A stored value that won't unobscure, for example one written by setNonEncryptedKeyValue,
        // reads as null just like an absent key.
        String val = Obscure.unobscure(obscured);
        if (val == null) {
            StoreUtils.LogError(TAG, "Couldn't unobscure the value of key: " + key);
        }
        return val;
    }

    /**
     * Stores val obscured under key. A null val deletes the key.
     */
    public void setValue(String key, String val) {
        if (val == null) {
            deleteKeyValue(key);
            return;
        }

        String obscured = Obscure.obscure(val);
        // When obscuring fails, the old value under key stays in place.
        if (obscured == null) {
            StoreUtils.LogError(TAG, "Couldn't obscure the value of key: " + key + ". Not saving it.");
            return;
        }
        mKvDatabase.setKeyVal(key, obscured);
    }

    public void deleteKeyValue(String key) {
        mKvDatabase.deleteKeyVal(key);
    }

    /**
     * @param query a key pattern where '*' matches any text.
     * @return the matching keys and their raw values.
     */
    public HashMap<String, String> getNonEncryptedQueryValues(String query) {
        // Turns the * wildcard into SQL's %, so "goods.*" becomes "goods.%"; other LIKE characters
        // such as _ pass through unchanged.
        return mKvDatabase.getQueryVals(query.replace('*', '%'));
    }

    /**
     * Stores val as is under key. A null val deletes the key.
     */
    public void setNonEncryptedKeyValue(String key, String val) {
        if (val == null) {
            deleteNonEncryptedKeyValue(key);
            return;
        }
        mKvDatabase.setKeyVal(key, val);
    }

    public void deleteNonEncryptedKeyValue(String key) {
        mKvDatabase.deleteKeyVal(key);
    }
}
