/*
 * Stores every value as an obscured string, including longs and ints, which are saved as decimal
 * text. Reads unobscure and then parse, and return the caller's default when the key is absent,
 * holds another type, won't unobscure or won't parse. Writes go through the nested Editor and
 * reach disk only on commit().
 */
package com.dralatec.store.data;

import android.content.SharedPreferences;

/**
 * Wraps {@link android.content.SharedPreferences} so that every value is kept obscured. Values are
 * stored as obscured strings of their text; a value that can't be read back gives the default.
 */
public class ObscuredSharedPreferences {
    private static final String TAG = "DRALATEC ObscuredSharedPreferences";

    private SharedPreferences mDelegate;

    public ObscuredSharedPreferences(SharedPreferences delegate) {
        mDelegate = delegate;
    }

    public String getString(String key, String def) {
        String value = getPlain(key);
        return value != null ? value : def;
    }

    public long getLong(String key, long def) {
        String value = getPlain(key);
        if (value == null) {
            return def;
        }
        try {
            // A stored "42" gives 42, while "4x2" or a number outside the long range gives def.
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public int getInt(String key, int def) {
        String value = getPlain(key);
        if (value == null) {
            return def;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public Editor edit() {
        return new Editor(mDelegate.edit());
    }

    /**
     * @return the unobscured value of key, or null when absent or unreadable.
     */
    private String getPlain(String key) {
        String obscured;
        try {
            obscured = mDelegate.getString(key, null);
        } catch (ClassCastException e) {
            // the key holds a value that wasn't written by this class.
            return null;
        }
        // unobscure returns null for a null input, so an absent key also comes back as null.
        return Obscure.unobscure(obscured);
    }

    /**
     * Obscures the values and hands them to the wrapped editor.
     */
    public class Editor {
        private SharedPreferences.Editor mEditor;

        private Editor(SharedPreferences.Editor editor) {
            mEditor = editor;
        }

        public Editor putString(String key, String value) {
            // If obscuring fails, null is passed on to the wrapped editor for this key.
            mEditor.putString(key, Obscure.obscure(value));
            return this;
        }

        public Editor putLong(String key, long value) {
            // putLong and putInt store the same decimal text, so getInt can read a value written
            // by putLong when it fits in an int.
            mEditor.putString(key, Obscure.obscure(String.valueOf(value)));
            return this;
        }

        public Editor putInt(String key, int value) {
            mEditor.putString(key, Obscure.obscure(String.valueOf(value)));
            return this;
        }

        public boolean commit() {
            return mEditor.commit();
        }
    }
}
