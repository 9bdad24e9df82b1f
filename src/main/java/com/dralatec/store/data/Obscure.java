/*
 * Turns strings into the Base64 of their AES/ECB/PKCS5Padding encryption and back again. The key
 * is derived once, by SHA-256 over a built-in constant joined to the package name, so values
 * obscured under one package name won't read back under another. Both directions return null
 * instead of throwing, and callers treat null as a value that couldn't be obscured or read.
 */
package com.dralatec.store.data;

import android.util.Base64;

import com.dralatec.store.DralatecApp;
import com.dralatec.store.StoreUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Obscures and unobscures the strings kept in the shared preferences and in the key-value DB.
 * The AES key is the SHA-256 of a fixed secret plus the application's package name.
 */
public class Obscure {
    private static final String TAG = "DRALATEC Obscure";

    private static final String SECRET = "dralatec.store#Obscure@kv!7c3e";
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    private static SecretKeySpec sKey = null;

    /**
     * @param plain the text to obscure.
     * @return the obscured text in Base64, or null when plain is null or obscuring failed.
     */
    public static String obscure(String plain) {
        if (plain == null) {
            return null;
        }

        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey());
            // Text is encoded as UTF-8 first; PKCS5 padding rounds it up to whole 16-byte blocks,
            // so 5 bytes give 16 and 16 bytes give 32.
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            StoreUtils.LogError(TAG, "Couldn't obscure a value. " + e.toString());
            return null;
        }
    }

    /**
     * @param obscured text made by obscure().
     * @return the plain text, or null when obscured is null or can't be unobscured.
     */
    public static String unobscure(String obscured) {
        if (obscured == null) {
            return null;
        }

        try {
            // Malformed Base64, a wrong key or bad padding all end in the catch and yield null.
            byte[] encrypted = Base64.decode(obscured, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, getKey());
            return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
        } catch (Exception e) {
            StoreUtils.LogError(TAG, "Couldn't unobscure a value. " + e.toString());
            return null;
        }
    }

    private static synchronized SecretKeySpec getKey() throws Exception {
        // The 32-byte SHA-256 digest makes an AES-256 key. The first call needs DralatecApp's
        // context to be set already.
        if (sKey == null) {
            String packageName = DralatecApp.getAppContext().getPackageName();
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] keyBytes = digest.digest((SECRET + packageName).getBytes(StandardCharsets.UTF_8));
            sKey = new SecretKeySpec(keyBytes, "AES");
        }
        return sKey;
    }
}
