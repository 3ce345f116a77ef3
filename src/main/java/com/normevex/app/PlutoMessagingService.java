/*
 * Handles FCM callbacks. New tokens go straight to TokenRegistrar.register, and each message's
 * data fields are unpacked and passed to Notifier.show after a duplicate check. The check keeps
 * its state in static fields, so it is shared by all instances of the service within the process.
 */
package com.normevex.app;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Registers fresh FCM tokens and shows incoming pushes through [Notifier].
 *
 * A push with the same kind, title and body as the previous one within 1.5 seconds is
 * treated as a duplicate and dropped.
 */
public class PlutoMessagingService extends FirebaseMessagingService {

    private static final String TAG = "PlutoMessaging";

    /**
     * Static, so the check survives the service being recreated but resets when the process dies.
     */
    private static String lastSignature = "";
    private static long   lastShownAt    = 0;

    @Override
    public void onNewToken(String token) {
        TokenRegistrar.register(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> d = message.getData();
        String title = d.get("title");
        String body  = d.get("body");
        String url   = d.get("url");
        String kind  = d.get("kind");
        String callId= d.get("call_id");
        String label = d.get("label");
        String accent= d.get("accent");
        String channel = d.get("channel");

        // The notification payload is consulted only when the data carries no title; body is taken
        // from it only if data lacked one as well.
        if (title == null && message.getNotification() != null) {
            title = message.getNotification().getTitle();
            if (body == null) body = message.getNotification().getBody();
        }

        // Null fields become the text "null", so two pushes without a kind still compare equal.
        // For example, kind "like", title "Hi" and a null body give "like|Hi|null".
        String sig = kind + "|" + title + "|" + body;
        long now = System.currentTimeMillis();
        // A second identical push arriving 1200 ms after the last shown one is dropped. At 1600 ms
        // it is shown and becomes the new reference.
        if (sig.equals(lastSignature) && now - lastShownAt < 1500) {
            Log.i(TAG, "duplicate push ignored kind=" + kind);
            return;
        }
        lastSignature = sig;
        lastShownAt = now;

        Log.i(TAG, "push received kind=" + kind + " url=" + url + " call=" + callId);
        Notifier.show(this, title, body == null ? "" : body, url, kind,
                callId, label, accent, channel);
    }
}
