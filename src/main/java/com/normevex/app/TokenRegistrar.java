/*
 * Keeps the device's Firebase messaging token registered with a backend, storing the last token in
 * private SharedPreferences with a flag recording whether its latest post got a 2xx reply.
 * register saves a new token, clears the flag, tells the optional listener and posts the token on
 * a new thread. ensureRegistered resends a stored but unsent token, or asks Firebase for one when
 * none is stored. sendNow repeats the post with a location attached. send builds the JSON body by
 * hand, POSTs it, and sets the flag from the response code, leaving it unchanged when the request
 * throws.
 */
package com.normevex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * يضمن تسجيل هوية الإشعارات (FCM Token) لدى الخلفيّة،
 * ويتتبّع نجاح الإرسال عبر SharedPreferences.
 */
final class TokenRegistrar {
    private static final String TAG = "PlutoToken";
    // نسخة التطبيق المُرسلة مع كل تسجيل
    private static final String VERSION_NAME = "1.33.3";
    private static final String PREFS = "normevex";
    private static final String KEY_TOKEN = "fcm_token";
    private static final String KEY_SENT = "fcm_token_sent";
    private static final String KEY_USER = "user_id";

    private TokenRegistrar() {}

    /** مستقبِل يُبلَّغ بكل هوية جديدة. */
    interface TokenListener { void onToken(String token); }
    /**
     * Volatile so a listener set on one thread is seen by register on another; register copies it
     * to a local so a concurrent setListener(null) cannot clear it between the check and the call.
     */
    private static volatile TokenListener listener;

    static void setListener(TokenListener l) { listener = l; }

    /** يُسجّل هوية جديدة لدى الخلفيّة خلف الخيط الحالي. */
    static void register(Context ctx, String token) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_TOKEN, token).apply();
        // Cleared before the send starts, so a crash or failed post leaves needsRetry true for
        // this token.
        setSent(ctx, false);
        final Context app = ctx.getApplicationContext();
        TokenListener l = listener;
        // Listener exceptions are swallowed so they cannot stop the network send below.
        if (l != null) { try { l.onToken(token); } catch (Exception ignored) {} }
        // The thread captures only the application context, not the caller's context.
        new Thread(() -> send(app, token, null)).start();
    }

    /** يضمن تسجيل الهوية: يُعيد إرسال المحفوظة إن لم تُرسَل، وإلا يجلبها من Firebase. */
    static void ensureRegistered(Context ctx) {
        final Context app = ctx.getApplicationContext();
        String cached = lastToken(app);
        if (cached != null && !cached.isEmpty()) {
            // الهوية معروفة ← إن لم تُرسَل بنجاح أعد الإرسال.
            if (!isSent(app)) register(app, cached);
            return;
        }
        // لا هوية محفوظة: نجلبها الآن من Firebase.
        try {
            // getToken is asynchronous, so this method returns before either listener runs;
            // without an executor, Task listeners run on the main thread, and register then starts
            // its own thread for the post.
            FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(token -> {
                    if (token != null && !token.isEmpty()) register(app, token);
                })
                .addOnFailureListener(e -> Log.w(TAG, "getToken failed: " + e));
        } catch (Throwable t) {
            // Catching Throwable also covers Errors, so the caller never sees a failure here; it
            // is only logged.
            Log.w(TAG, "firebase unavailable: " + t);
        }
    }

    /** هل توجد هوية محفوظة لم تُسجَّل لدى الخلفيّة بعد. */
    static boolean needsRetry(Context ctx) {
        String t = lastToken(ctx);
        // An empty token counts as absent, matching hasToken.
        return t != null && !t.isEmpty() && !isSent(ctx);
    }

    private static boolean isSent(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_SENT, false);
    }

    private static void setSent(Context ctx, boolean s) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_SENT, s).apply();
    }

    /** آخر هوية محفوظة. */
    static String lastToken(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_TOKEN, null);
    }

    /** هل توجد هوية (توكن) محفوظة محلياً؟ */
    static boolean hasToken(Context ctx) {
        String t = lastToken(ctx);
        return t != null && !t.isEmpty();
    }

    /** يُرسل الهوية المحفوظة الآن مع الموقع إن وُجد. */
    static void sendNow(Context ctx, Location loc) {
        final Context app = ctx.getApplicationContext();
        String token = lastToken(app);
        // Without a stored token nothing is sent. Unlike register, this does not clear the sent
        // flag before posting.
        if (token == null || token.isEmpty()) return;
        new Thread(() -> send(app, token, loc)).start();
    }

    /** نرسل التوكن مع موقع الجهاز (إن عُرف). */
    private static void send(Context ctx, String token, Location loc) {
        HttpURLConnection c = null;
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            StringBuilder sb = new StringBuilder();
            sb.append("{\"token\":\"").append(esc(token))
              .append("\",\"platform\":\"android\",\"app\":\"com.plutolab.app\",\"version\":\"")
              .append(esc(VERSION_NAME)).append("\"");
            String uid = sp.getString(KEY_USER, null);
            // user_id is added only when the preference holds a non-empty string; this class never
            // writes that key.
            if (uid != null && !uid.isEmpty())
                sb.append(",\"user_id\":\"").append(esc(uid)).append("\"");
            if (loc != null) {
                sb.append(",\"lat\":").append(loc.getLatitude())
                  .append(",\"lon\":").append(loc.getLongitude());
                // Accuracy is rounded to whole metres, so 12.6 becomes 13; loc_ts is the fix time
                // in epoch milliseconds.
                if (loc.hasAccuracy()) sb.append(",\"acc\":").append(Math.round(loc.getAccuracy()));
                sb.append(",\"loc_ts\":").append(loc.getTime());
            }
            sb.append("}");
            String json = sb.toString();
            c = (HttpURLConnection) new URL("https://push-backend.example/api/push/register").openConnection();
            c.setRequestMethod("POST");
            // 15 seconds each for connecting and reading; a timeout throws into the catch and
            // leaves the flag as it was.
            c.setConnectTimeout(15000); c.setReadTimeout(15000);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream os = c.getOutputStream()) {
                os.write(json.getBytes(StandardCharsets.UTF_8));
            }
            int code = c.getResponseCode();
            Log.i(TAG, "token registration -> " + code);
            // A 200–299 code sets the flag true; any other code, such as 404 or 500, sets it false
            // so needsRetry reports the token again.
            setSent(ctx, code >= 200 && code < 300);
        } catch (Exception e) {
            Log.w(TAG, "token registration failed: " + e);
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private static String esc(String s) {
        if (s == null) return "";
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again: a"b\c becomes a\"b\\c. A null input becomes an empty string.
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
