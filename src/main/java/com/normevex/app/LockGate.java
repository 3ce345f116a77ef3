package com.normevex.app;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.util.Log;

/**
 * Screen-lock for the app: a biometric prompt with an email fallback, or the
 * platform's device-credential screen.
 */
final class LockGate {

    private static final String TAG = "PlutoLock";

    /**
     * NotifHealth uses the same preferences file name, so keys here must not collide with its
     * keys.
     */
    private static final String PREFS = "normevex";
    private static final String KEY_ENABLED = "lock_enabled";
    private static final String KEY_ASKED = "lock_asked"; // one-time opt-in ask
    private static final String KEY_BIO_ASKED = "bio_asked";
    /**
     * MainActivity must check this request code before passing the result to onCredentialResult.
     */
    static final int REQ_DEVICE_CREDENTIAL = 95;

    private static final String KEY_SESSION = "session_alive";

    private LockGate() {
    }

    // ---- credential result continuation -------------------------------------
    private static Runnable pendingOk, pendingFail;

    /**
     * Wire the pending onSuccess/onFailure Runnables before launching the
     * device-credential confirmation intent. Pass null for either to clear.
     */
    static void setPending(Runnable ok, Runnable fail) {
        // Only one pending pair exists at a time. A second call replaces the first without running
        // it.
        pendingOk = ok;
        pendingFail = fail;
    }

    /** Call this from MainActivity.onActivityResult for REQ_DEVICE_CREDENTIAL. */
    static void onCredentialResult(boolean ok) {
        Runnable target = ok ? pendingOk : pendingFail;
        // Clear before invoking.
        setPending(null, null);
        if (target != null) target.run();
        // If no Runnable was wired, nothing is done.
    }

    // ---- preference ----------------------------------------------------------

    static boolean isEnabled(Context c) {
        return prefs(c).getBoolean(KEY_ENABLED, false);
    }

    static void setEnabled(Context c, boolean on) {
        // apply() writes to disk in the background, but later reads in this process see the new
        // value at once.
        prefs(c).edit().putBoolean(KEY_ENABLED, on).apply();
    }

    /** Has the one-time opt-in question already been shown? */
    static boolean wasAsked(Context c) {
        return prefs(c).getBoolean(KEY_ASKED, false);
    }

    static boolean wasBioAsked(Context c) { return prefs(c).getBoolean(KEY_BIO_ASKED, false); }
    static void markBioAsked(Context c) { prefs(c).edit().putBoolean(KEY_BIO_ASKED, true).apply(); }
    static void clearBioAsked(Context c) { prefs(c).edit().remove(KEY_BIO_ASKED).apply(); }

    static void markAsked(Context c) {
        prefs(c).edit().putBoolean(KEY_ASKED, true).apply();
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ---- capability ----------------------------------------------------------

    /** A device lock (PIN / pattern / password) is set up — needed for the prompt. */
    static boolean deviceHasLock(Context c) {
        KeyguardManager km = (KeyguardManager) c.getSystemService(Context.KEYGUARD_SERVICE);
        return km != null && km.isDeviceSecure();
    }

    /** Face unlock available. On pre-29 report true; on 29+ consult the feature flag. */
    static boolean faceCapable(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true;
        return c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FACE);
    }

    // ---- session flag ----------------------------------------------------------
    static boolean sessionAlive(Context c) { return prefs(c).getBoolean(KEY_SESSION, false); }
    static void setSessionAlive(Context c, boolean on) { prefs(c).edit().putBoolean(KEY_SESSION, on).apply(); }

    // ---- offer -----------------------------------------------------------------

    /** Only offer the feature when device lock, face and biometrics are all ready. */
    static boolean canOffer(Context c) {
        // All three must hold. Below API 29, faceCapable is always true, so only the lock and
        // biometrics decide.
        return deviceHasLock(c) && faceCapable(c) && biometricsReady(c);
    }

    // ---- biometric gate ------------------------------------------------------------

    /** True if the device can authenticate with biometrics right now. */
    static boolean biometricsReady(Context c) {
        // Below 28 there is no framework BiometricPrompt, so biometrics are never reported ready.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true; // 28 has no BiometricManager
        BiometricManager bm = c.getSystemService(BiometricManager.class);
        if (bm == null) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Keep this authenticator class in step with setAllowedAuthenticators in prompt(), or
            // readiness and the prompt can disagree.
            return bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                    == BiometricManager.BIOMETRIC_SUCCESS;
        }
        // 29: the no-argument form (deprecated from 30).
        return bm.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
    }

    /** Show the gate. */
    static void prompt(Activity activity, Runnable onSuccess, Runnable onFallback) {
        // When the prompt cannot be shown, onFallback runs at once, so the caller is not left
        // waiting.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || !biometricsReady(activity)) {
            onFallback.run();
            return;
        }
        try {
            CancellationSignal cancel = new CancellationSignal();
            BiometricPrompt.Builder builder = new BiometricPrompt.Builder(activity)
                    .setTitle("PLUTO LAB")
                    .setSubtitle("أكّد بوشك")
                    .setNegativeButton("ادخل بالإيميل", activity.getMainExecutor(),
                            (d, w) -> onFallback.run());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK);
            }
            BiometricPrompt prompt = builder.build();
            prompt.authenticate(cancel, activity.getMainExecutor(),
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override public void onAuthenticationSucceeded(
                                BiometricPrompt.AuthenticationResult r) {
                            onSuccess.run();
                        }

                        @Override public void onAuthenticationError(int code, CharSequence msg) {
                            // The negative button's error needs no fallback here; every
                            // other error falls back.
                            Log.i(TAG, "auth error " + code + " " + msg);
                            // The negative-button listener above already runs onFallback, so
                            // returning here prevents a second fallback for that code.
                            if (code == BiometricPrompt.BIOMETRIC_ERROR_NEGATIVE_BUTTON) return;
                            onFallback.run();
                        }
                    });
        } catch (Exception e) {
            // An exception while building or starting the prompt falls back rather than reaching
            // the caller.
            Log.w(TAG, "biometric prompt failed: " + e);
            onFallback.run();
        }
    }

    // ---- device-credential intent ---------------------------------------------------

    /** Launch the platform's own device-credential screen. */
    static void deviceCredential(Activity activity, Runnable onOk, Runnable onFail) {
        KeyguardManager km = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        // A null manager and a null intent, such as when there is no lock to confirm, both go to
        // onFail without launching anything.
        Intent intent = km == null ? null : km.createConfirmDeviceCredentialIntent(
                "PLUTO LAB", "أكّد إنك انت اللي بيفتح التطبيق");
        if (intent == null) {
            onFail.run();
            return;
        }
        // Set before launching, because the result arrives later through onCredentialResult, which
        // reads these.
        setPending(onOk, onFail);
        try {
            activity.startActivityForResult(intent, REQ_DEVICE_CREDENTIAL);
        } catch (Exception e) {
            // Cleared on launch failure so a later stray result cannot run onOk or onFail again.
            setPending(null, null);
            onFail.run();
        }
    }
}
