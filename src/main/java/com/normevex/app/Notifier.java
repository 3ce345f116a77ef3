/*
 * Turns one push's fields into a posted notification. show lowercases the kind, re-creates the
 * channels with ensureChannels on every call, and resolves a channel id with channelFor. It then
 * builds a standard notification plus a custom RemoteViews layout and posts it under an id taken
 * from the clock. The kind drives the result: any kind containing "rescue" gets accept and open
 * actions, and the exact kind "call" becomes an ongoing notification with open and decline
 * actions. Kinds containing "like" use the likes channel, and everything else uses notices. The
 * sound Uri helpers serve both the API 26+ channels and the builder on older devices.
 */
package com.normevex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Locale;

/**
 * Builds and shows a Pluto notification according to the "kind" carried by the message.
 * Called from [PlutoMessagingService] for each push it accepts.
 */
final class Notifier {

    private Notifier() {}

    static final String CH_CALLS = "pluto_calls";
    static final String CH_LIKES = "pluto_likes_v1";
    // Older channel ids are deleted once their replacements have been created.
    static final String CH_NOTICES = "pluto_default_v2";
    static final String CH_NOTICES_OLD = "pluto_notices";
    static final String CH_RESCUE = "pluto_rescue_v2";
    static final String CH_RESCUE_OLD = "pluto_rescue_v1";

    /**
     * Only these ids are accepted from the server in channelFor. The old ids are absent, so a
     * request for a deleted channel falls back to the choice by kind.
     */
    private static final String[] KNOWN = {
            CH_NOTICES, CH_RESCUE, CH_CALLS, CH_LIKES,
    };

    /**
     * Opaque ARGB values. GREEN is the accent used whenever the push carries no usable accent.
     */
    static final int GREEN = 0xFF58E666;
    static final int BLACK = 0xFF0B0F0C;

    /**
     * The Uri names a raw resource of this package by file name, so a file with exactly that name
     * must exist in res/raw.
     */
    static Uri likeSound(Context c) {
        return Uri.parse("android.resource://" + c.getPackageName() + "/raw/pluto_like");
    }

    static Uri defaultSound(Context c) {
        return Uri.parse("android.resource://" + c.getPackageName() + "/raw/notification_default");
    }

    static Uri rescueSound(Context c) {
        return Uri.parse("android.resource://" + c.getPackageName() + "/raw/rescue_descending_alert");
    }

    /**
     * Ordinary notification usage, used for every channel sound except the rescue channel's first
     * attempt.
     */
    private static AudioAttributes audioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
    }

    /**
     * Alarm usage, tried first for the rescue channel only.
     */
    private static AudioAttributes alarmAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
    }

    /**
     * Case-insensitive substring test, so "like", "post_like" and "LIKED" all match, while null
     * never does.
     */
    private static boolean isLike(String kind) {
        return kind != null && kind.toLowerCase(Locale.US).contains("like");
    }

    /** A channel the server asked for, or a safe one derived from the kind. */
    static String channelFor(String kind, String requested) {
        // A requested id wins only when, after trimming, it exactly equals a KNOWN entry. For
        // example " pluto_calls " is accepted as "pluto_calls", while "pluto_notices" falls
        // through to the kind.
        if (requested != null) {
            String c = requested.trim();
            for (String known : KNOWN) {
                if (known.equals(c)) return c;
            }
        }
        String k = kind == null ? "" : kind.toLowerCase(Locale.US);
        // The order of these checks matters: "rescue_like" goes to rescue, not likes. Also "call"
        // must match exactly, so "video_call" ends up on notices.
        if (k.contains("rescue")) return CH_RESCUE;
        if ("call".equals(k)) return CH_CALLS;
        if (isLike(kind)) return CH_LIKES;
        return CH_NOTICES;
    }

    /**
     * Accepts exactly six hex digits with an optional leading '#' and forces full alpha. For
     * example "#1a2b3c" gives 0xFF1A2B3C, while "#abc", an eight-digit value or non-hex text
     * returns the fallback.
     */
    private static int colorOf(String hex, int fallback) {
        if (hex == null) return fallback;
        String h = hex.trim();
        if (h.startsWith("#")) h = h.substring(1);
        if (h.length() != 6) return fallback;
        try {
            return 0xFF000000 | Integer.parseInt(h, 16);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Channels exist only from API 26, so on older devices this does nothing and show sets sounds
     * on the builder instead. Once a channel exists, the platform keeps its sound and vibration,
     * so a changed sound needs a new id; the old notices and rescue ids are deleted after their
     * replacements are created.
     */
    static void ensureChannels(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        NotificationChannel calls = new NotificationChannel(
                CH_CALLS, c.getString(R.string.channel_calls), NotificationManager.IMPORTANCE_HIGH);
        calls.setDescription("مكالمات واردة من PLUTO LAB");
        calls.enableVibration(true);
        calls.setVibrationPattern(new long[]{500, 250, 500, 250, 500, 250, 500});
        // The system ringtone is used instead of a bundled file, and null attributes leave the
        // platform's default.
        calls.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), null);
        calls.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        calls.setBypassDnd(false);
        nm.createNotificationChannel(calls);

        NotificationChannel defaults = new NotificationChannel(
                CH_NOTICES, c.getString(R.string.channel_notices), NotificationManager.IMPORTANCE_DEFAULT);
        defaults.setDescription("إشعارات المتجر والمجتمع");
        defaults.setSound(defaultSound(c), audioAttributes());
        nm.createNotificationChannel(defaults);
        if (nm.getNotificationChannel(CH_NOTICES_OLD) != null) nm.deleteNotificationChannel(CH_NOTICES_OLD);

        NotificationChannel rescue = new NotificationChannel(
                CH_RESCUE, c.getString(R.string.channel_rescue), NotificationManager.IMPORTANCE_HIGH);
        rescue.setDescription("نداءات الطريق");
        // If setting the sound with alarm attributes throws, the same rescue sound is set with
        // ordinary notification attributes so the channel still gets it.
        try {
            rescue.setSound(rescueSound(c), alarmAttributes());
        } catch (RuntimeException soundError) {
            rescue.setSound(rescueSound(c), audioAttributes());
        }
        rescue.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(rescue);
        if (nm.getNotificationChannel(CH_RESCUE_OLD) != null) nm.deleteNotificationChannel(CH_RESCUE_OLD);

        NotificationChannel likes = new NotificationChannel(
                CH_LIKES, c.getString(R.string.channel_likes), NotificationManager.IMPORTANCE_DEFAULT);
        likes.setDescription("إعجاب وتعليق ومتابعة على حاجاتك");
        likes.setSound(likeSound(c), audioAttributes());
        likes.enableVibration(true);
        likes.setVibrationPattern(new long[]{0, 90, 70, 90});
        nm.createNotificationChannel(likes);
    }

    /**
     * All string arguments may be null: title falls back to a fixed heading, url to "/", and body
     * to empty text in the custom layout. channel is only a request that channelFor may ignore.
     */
    static void show(Context c, String title, String body, String url,
                     String kind, String callId, String label, String accentHex,
                     String channel) {
        // Locale.US keeps the matching independent of the device locale. Under a Turkish locale,
        // for example, "LIKE" would lowercase with a dotless i and stop matching.
        String k = kind == null ? "" : kind.toLowerCase(Locale.US);
        boolean isRescue = k.contains("rescue");
        // A rescue gets the same category and priority as a call.
        boolean isCall = "call".equals(k) || isRescue;
        int accent = colorOf(accentHex, GREEN);

        // Runs before the builder references channelId, so the channel exists on API 26+ even on
        // the first push after install.
        ensureChannels(c);

        String heading = (title == null || title.isEmpty()) ? "PLUTO LAB" : title;
        // The id is the current millisecond count modulo 100000, so it lies in 0 to 99999, and it
        // also serves as the base request code. At 1234567 ms, for example, the id is 34567,
        // decline uses 34568, accept 34569 and open 34570.
        int id = (int) (System.currentTimeMillis() % 100000);

        Intent open = new Intent(c, MainActivity.class);
        open.setAction("com.normevex.app.OPEN");
        open.putExtra("pluto_url", url == null ? "/" : url);
        // The call id marks an app opened for a call, so no intro covers it.
        if (isCall && callId != null && !callId.isEmpty()) open.putExtra("pluto_call_id", callId);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent.
        // FLAG_IMMUTABLE is added from API 23 because recent Android versions require every
        // PendingIntent to state its mutability.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        PendingIntent tap = PendingIntent.getActivity(c, id, open, flags);

        // decodeResource returns null when the resource cannot be decoded as a bitmap, hence the
        // check before setLargeIcon.
        Bitmap artwork = BitmapFactory.decodeResource(c.getResources(), R.drawable.ic_notif_large);

        String channelId = channelFor(kind, channel);
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, channelId)
                .setSmallIcon(R.drawable.ic_stat_pluto)
                .setContentTitle(heading)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                // Accent colour without colorizing the whole notification.
                .setColor(accent)
                .setColorized(false)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setCategory(isCall ? NotificationCompat.CATEGORY_CALL : NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(isCall ? NotificationCompat.PRIORITY_MAX : NotificationCompat.PRIORITY_DEFAULT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(tap);

        if (artwork != null) {
            b.setLargeIcon(artwork);
        }

        // Sound on pre-O devices (channels own it on O+).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // This branches on the resolved channel id, not the kind, so a server-requested
            // channel also decides the sound on old devices.
            if (CH_LIKES.equals(channelId)) {
                b.setSound(likeSound(c));
            } else if (CH_RESCUE.equals(channelId)) {
                b.setSound(rescueSound(c));
            } else if (CH_CALLS.equals(channelId)) {
                // Calls ring with the system ringtone, as their channel does on O+.
                b.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            } else {
                b.setSound(defaultSound(c));
            }
        }

        // Custom layout for the collapsed and expanded views.
        try {
            // One RemoteViews serves both the collapsed and the expanded view, and the heading and
            // label are drawn in the accent colour. Any exception here leaves the standard title,
            // text and big-text style in place.
            RemoteViews rv = new RemoteViews(c.getPackageName(), R.layout.notif_pluto);
            rv.setTextViewText(R.id.notif_title, heading);
            rv.setTextViewText(R.id.notif_body, body == null ? "" : body);
            rv.setTextColor(R.id.notif_title, accent);
            rv.setTextColor(R.id.notif_label, accent);
            // A blank or whitespace-only label hides the view entirely (GONE) rather than showing
            // an empty line.
            if (label != null && !label.trim().isEmpty()) {
                rv.setTextViewText(R.id.notif_label, label.trim());
                rv.setViewVisibility(R.id.notif_label, android.view.View.VISIBLE);
            } else {
                rv.setViewVisibility(R.id.notif_label, android.view.View.GONE);
            }
            b.setCustomContentView(rv);
            b.setCustomBigContentView(rv);
        } catch (Exception artFailure) {
            // Artwork is optional. The standard notification still carries the full message.
        }

        if (isRescue) {
            // Both actions carry the call id and url to the activity.
            Intent accept = new Intent(c, MainActivity.class);
            accept.setAction("com.normevex.app.RESCUE_ACCEPT");
            accept.putExtra("pluto_call_id", callId == null ? "" : callId);
            accept.putExtra("pluto_url", url == null ? "/" : url);
            accept.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Offsets from id keep each action's request code apart from the tap (id) and from the
            // call's decline (id + 1).
            b.addAction(0, "اقبل", PendingIntent.getActivity(c, id + 2, accept, flags));

            Intent look = new Intent(c, MainActivity.class);
            look.setAction("com.normevex.app.RESCUE_OPEN");
            look.putExtra("pluto_call_id", callId == null ? "" : callId);
            look.putExtra("pluto_url", url == null ? "/" : url);
            look.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            b.addAction(0, "ادخل شوف", PendingIntent.getActivity(c, id + 3, look, flags));
        }

        // Only plain calls reach here, because rescues already got their own actions. Ongoing
        // keeps the notification from being swiped away, and the open action reuses the tap
        // PendingIntent. Decline carries the notification id, so the activity can remove it.
        if (isCall && !isRescue) {
            b.setOngoing(true);
            b.addAction(0, "افتح المكالمة", tap);
            Intent decline = new Intent(c, MainActivity.class);
            decline.setAction(MainActivity.ACTION_CALL_DECLINE);
            decline.putExtra(MainActivity.EXTRA_CALL_ID, callId == null ? "" : callId);
            decline.putExtra(MainActivity.EXTRA_NOTIF_ID, id);
            decline.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            b.addAction(0, "تجاهل",
                    PendingIntent.getActivity(c, id + 1, decline, flags));
        }

        try {
            // Posting with an id that is still shown replaces that notification instead of adding
            // another.
            NotificationManagerCompat.from(c).notify(id, b.build());
        } catch (SecurityException e) {
            // Notification permission not granted.
        }
    }
}
