/*
 * Face sign-in. After a sign-in the page's refresh token is encrypted with an AES key kept in the
 * Android Keystore and the ciphertext is stored; the "ادخل بوشك" pill later shows the biometric
 * prompt and, once the face is confirmed, hands the decrypted token back to be seeded into the page.
 * A token that can no longer be decrypted (key gone or invalidated) turns the feature off.
 */
package com.normevex.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * The refresh token kept encrypted for signing in with the face.
 */
final class BiometricLogin {

    private static final String TAG = "PlutoBio";
    private static final String PREFS = "normevex";
    private static final String KEY_TOKEN = "bio_token";
    private static final String KEY_IV = "bio_iv";
    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String ALIAS = "pluto_bio_key";
    private static final String CIPHER = "AES/GCM/NoPadding";

    interface Result {
        void onToken(String token);
        void onFail(boolean showMessage);
    }

    private BiometricLogin() {}

    /** The device has a screen lock and ready biometrics. */
    static boolean available(Context c) {
        return LockGate.deviceHasLock(c) && LockGate.biometricsReady(c);
    }

    /** An encrypted token is stored. */
    static boolean isOn(Context c) {
        return prefs(c).getString(KEY_TOKEN, null) != null;
    }

    /** Encrypts and stores the refresh token; no prompt, the face confirms at unlock. */
    static void enable(Activity a, String refreshToken, Result result) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, key(true));
            byte[] sealed = cipher.doFinal(refreshToken.getBytes(StandardCharsets.UTF_8));
            prefs(a).edit()
                    .putString(KEY_TOKEN, Base64.encodeToString(sealed, Base64.NO_WRAP))
                    .putString(KEY_IV, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                    .apply();
            result.onToken(refreshToken);
        } catch (Exception e) {
            Log.w(TAG, "enable failed: " + e);
            result.onFail(true);
        }
    }

    /** Shows the biometric prompt, then hands the decrypted token on. */
    static void unlock(Activity a, Result result) {
        LockGate.prompt(a, () -> {
            try {
                SharedPreferences p = prefs(a);
                SecretKey k = key(false);
                if (k == null) throw new IllegalStateException("key gone");
                Cipher cipher = Cipher.getInstance(CIPHER);
                cipher.init(Cipher.DECRYPT_MODE, k, new GCMParameterSpec(128,
                        Base64.decode(p.getString(KEY_IV, ""), Base64.NO_WRAP)));
                byte[] plain = cipher.doFinal(
                        Base64.decode(p.getString(KEY_TOKEN, ""), Base64.NO_WRAP));
                result.onToken(new String(plain, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // The stored token is lost for good: sign in with email and turn it on again.
                Log.w(TAG, "stored token unreadable: " + e);
                disable(a);
                result.onFail(true);
            }
        }, () -> result.onFail(false));
    }

    /** Deletes the stored token and the key. */
    static void disable(Context c) {
        prefs(c).edit().remove(KEY_TOKEN).remove(KEY_IV).apply();
        try {
            KeyStore ks = KeyStore.getInstance(KEYSTORE);
            ks.load(null);
            if (ks.containsAlias(ALIAS)) ks.deleteEntry(ALIAS);
        } catch (Exception e) {
            Log.w(TAG, "key not deleted: " + e);
        }
    }

    /** The Keystore key, made on first use when create is set. */
    private static SecretKey key(boolean create) throws Exception {
        KeyStore ks = KeyStore.getInstance(KEYSTORE);
        ks.load(null);
        SecretKey k = (SecretKey) ks.getKey(ALIAS, null);
        if (k != null || !create) return k;
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
        kg.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return kg.generateKey();
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
