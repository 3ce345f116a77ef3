package com.normevex.app;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

/**
 * Notification-health check.
 *
 * Detects notifications turned off, a muted channel, a missing push token, or
 * battery optimization on OEMs known to kill background apps, and shows a popup
 * once per install with a one-tap fix for the first problem found.
 */
final class NotifHealth {

    private static final String TAG = "PlutoNotif";

    /**
     * This file is shared with LockGate, so keys must stay distinct from its keys.
     */
    private static final String PREFS = "normevex";
    private static final String KEY_SHOWN = "notif_health_shown";

    /** What is broken — drives the popup's message + one-tap fix. */
    static final int OFF = 1;      // notifications turned off for the app
    /**
     * The numeric values are only labels. problem() decides priority by the order of its checks.
     */
    static final int BACKGROUND = 2; // OEM kills the app, optimization not exempt
    static final int TOKEN = 3;      // no usable push token
    static final int MUTED = 4;      // a channel is set to importance NONE

    private NotifHealth() {}

    /** @return 0 if all good, otherwise one of OFF / MUTED / TOKEN / BACKGROUND. */
    static int problem(Context c) {
        // Checks run in the order OFF, MUTED, TOKEN, BACKGROUND. Only the first problem found is
        // reported, so one popup covers one issue.
        if (!NotificationManagerCompat.from(c).areNotificationsEnabled()) return OFF;
        if (mutedChannel(c) != null) return MUTED;
        if (tokenMissing(c)) return TOKEN;
        // Needs both a listed OEM and the app still under battery optimization. Below 23 there is
        // no optimization to check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && killsBackground(c) && isOptimized(c)) {
            // Only flag background on OEMs known to kill it.
            return BACKGROUND;
        }
        return 0;
    }

    /**
     * Returns the id of a PLUTO notification channel the user has silenced in
     * Settings (importance NONE), or null if none is.
     */
    static String mutedChannel(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null; // channels are an O+ concept
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return null;
        // Only these two ids are checked, in this order, and the first muted one is returned. A
        // channel that does not exist gives null and is skipped.
        for (String id : new String[]{"pluto_default_v2", "pluto_rescue_v2"}) {
            NotificationChannel ch = nm.getNotificationChannel(id);
            if (ch != null && ch.getImportance() == NotificationManager.IMPORTANCE_NONE) return id;
        }
        return null;
    }

    /**
     * True only when there is no usable token and more than a minute has
     * passed since the app was first seen.
     */
    private static boolean tokenMissing(Context c) {
        // A stored token that needs no retry ends the check before any timestamp is read or
        // written.
        if (TokenRegistrar.hasToken(c) && !TokenRegistrar.needsRetry(c)) return false;
        long now = System.currentTimeMillis();
        long since = firstSeenAt(c, now);
        // The first time this path runs, it records the time and returns 0, so a missing token is
        // never flagged on that call. Example: recorded at 1_000_000 ms and checked at 1_070_000
        // ms gives 70_000 > 60_000, so it is flagged. Checked at 1_050_000 ms, it is not.
        if (since != 0L && now - since > 60_000L) return true;
        return false;
    }

    /** First-seen timestamp; on the first call records {@code now} and returns 0. */
    private static long firstSeenAt(Context c, long now) {
        SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long t = p.getLong("first_seen_at", 0);
        // 0 also means "not yet recorded", so a stored value of 0 would be overwritten.
        if (t == 0) { p.edit().putLong("first_seen_at", now).apply(); return 0L; }
        return t;
    }

    /** True if the system notification permission is granted (auto on < 33). */
    static boolean notificationsOn(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
        return c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** True if the app is exempt from battery optimization. */
    static boolean backgroundAllowed(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        return !isOptimized(c);
    }

    private static boolean isOptimized(Context c) {
        PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
        return pm != null && !pm.isIgnoringBatteryOptimizations(c.getPackageName());
    }

    /** Known OEMs that aggressively kill background apps. */
    private static boolean killsBackground(Context c) {
        // Null fields become "", which matches no entry. Matching is by substring on both
        // manufacturer and brand, so a listed brand counts even when the manufacturer is not
        // listed.
        String m = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        String b = Build.BRAND == null ? "" : Build.BRAND.toLowerCase();
        String[] killers = {"xiaomi", "redmi", "poco", "huawei", "honor",
                "oppo", "vivo", "realme", "oneplus", "meizu", "infinix", "tecno", "itel"};
        for (String k : killers) if (m.contains(k) || b.contains(k)) return true;
        return false;
    }

    // ---- UI -------------------------------------------------------------

    /**
     * Check, and if there's a problem show the popup once. Calls {@code after}
     * when dismissed (or immediately if no problem / already shown).
     */
    static void maybeShow(Activity act, Runnable after) {
        try {
            SharedPreferences p = act.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // Once shown, the popup never appears again, even for a different problem found later.
            if (p.getBoolean(KEY_SHOWN, false)) { run(after); return; }
            int type = problem(act);
            if (type == 0) { run(after); return; }
            // The flag is written before showing, so a failure while building the dialog still
            // counts as shown. In that case after runs from the catch below.
            p.edit().putBoolean(KEY_SHOWN, true).apply();
            show(act, type, after);
        } catch (Exception e) {
            // A health-check failure must never block the app; log and continue.
            Log.w(TAG, "health check failed: " + e);
            run(after);
        }
    }

    private static void run(Runnable r) {
        if (r != null) {
            // Exceptions from after are logged and dropped, so they cannot escape into the dismiss
            // listener or the caller.
            try { r.run(); }
            catch (Exception e) { Log.w(TAG, "after failed: " + e); }
        }
    }

    private static void show(Activity a, int type, Runnable after) {
        // All sizes are dp multiplied by density. At density 2.0, 20 dp of padding becomes 40 px.
        float d = a.getResources().getDisplayMetrics().density;

        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (20 * d);
        box.setPadding(pad, pad, pad, (int) (16 * d));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF0B0F0C);
        bg.setCornerRadius(20 * d);
        bg.setStroke((int) (2 * d), 0xFF58E666);
        box.setBackground(bg);

        TextView title = new TextView(a);
        title.setText(titleOf(type));
        title.setTextColor(0xFF58E666);
        title.setTextSize(18);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        box.addView(title);

        TextView body = new TextView(a);
        body.setText(bodyOf(type));
        body.setTextColor(0xFFE8F5EA);
        body.setTextSize(15);
        // Full width, and as tall as the text.
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        blp.topMargin = (int) (10 * d);
        box.addView(body, blp);

        TextView action = new TextView(a);
        action.setText(buttonOf(type));
        action.setTextColor(0xFF0B1F12);
        action.setTextSize(15);
        action.setGravity(Gravity.CENTER);
        GradientDrawable btn = new GradientDrawable();
        btn.setColor(0xFF58E666);
        btn.setCornerRadius(48 * d);
        action.setBackground(btn);
        action.setPadding(0, (int) (12 * d), 0, (int) (12 * d));
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        alp.topMargin = (int) (18 * d);
        box.addView(action, alp);

        TextView later = new TextView(a);
        later.setText("تمام");
        later.setTextColor(0xFF9AA79E);
        later.setTextSize(14);
        later.setGravity(Gravity.CENTER);
        later.setPadding(0, (int) (12 * d), 0, (int) (4 * d));
        box.addView(later);

        ScrollView sv = new ScrollView(a);
        sv.addView(box);

        Dialog dlg = new Dialog(a);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(sv);
        Window w = dlg.getWindow();
        // A transparent window background lets the rounded, outlined drawable on box form the
        // dialog's visible edge.
        if (w != null) w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // run `after` exactly once, on dismiss via any route.
        final boolean[] done = {false};
        dlg.setOnDismissListener(x -> {
            if (!done[0]) { done[0] = true; run(after); }
        });

        // act runs before dismiss, so the fix screen starts before the dismiss listener runs
        // after.
        action.setOnClickListener(v -> { act(a, type); dlg.dismiss(); });
        later.setOnClickListener(v -> dlg.dismiss());
        // Tapping outside also dismisses, which still reaches the listener and runs after.
        dlg.setCanceledOnTouchOutside(true);
        dlg.show();
        if (w != null) {
            int dw = a.getResources().getDisplayMetrics().widthPixels;
            // Width is 88% of the screen; 1080 px gives 950 px. It is applied after show().
            w.setLayout((int)(dw*0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private static String titleOf(int type) {
        switch (type) {
            case MUTED: return "صوت الإشعارات مقفول";
            case TOKEN: return "الإشعارات مش متسجلة على الموبايل";
            // The default case covers OFF and BACKGROUND.
            default:    return "الإشعارات مش هتوصلك";
        }
    }

    private static String bodyOf(int type) {
        switch (type) {
            case MUTED:
                return "إشعارات PLUTO LAB بتوصل من غير صوت، لأن قناة الإشعارات في الموبايل مكتومة.";
            case TOKEN:
                return "التطبيق مش مسجّل عند PLUTO LAB، فالإشعارات مش هتوصل. دوس تحت وهنسجّلها تاني.";
            case OFF:
                return "الإشعارات مقفولة في الموبايل، فمش هتوصلك إشعارات النداءات والتعليقات.";
            default:
                return "الموبايل ده بيوقف التطبيقات في الخلفية، فممكن الإشعارات ما توصلكش والتطبيق مقفول.";
        }
    }

    private static String buttonOf(int type) {
        switch (type) {
            case MUTED: return "افتح إعدادات صوت الإشعارات";
            case OFF:   return "افتح إعدادات الإشعارات";
            case TOKEN: return "سجّل الإشعارات من جديد";
            default:    return "خلّي التطبيق يشتغل في الخلفية";
        }
    }

    // ---- one-tap fixes ----------------------------------------------------

    private static void act(Activity a, int type) {
        if (type == OFF) {
            openNotificationSettings(a);
        } else if (type == MUTED) {
            // Looked up again because the channel can change between the check and the tap. If
            // none is muted now, the app screen opens instead.
            String id = mutedChannel(a);
            if (id != null) openChannelSettings(a, id);
            else openNotificationSettings(a);
        } else if (type == TOKEN) {
            TokenRegistrar.ensureRegistered(a);
            Toast.makeText(a, "بنحاول نسجّل الإشعارات تاني", Toast.LENGTH_LONG).show();
        } else {
            askBackground(a);
        }
    }

    /** Open this app's notification settings — straight to a single channel when
     *  one is given, else the app screen. */
    static void openChannelSettings(Activity a, String channelId) {
        // Below 26, with no channel id, or when the channel screen cannot start, this falls back
        // to the app-wide screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && channelId != null) {
            try {
                Intent i = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                i.putExtra(Settings.EXTRA_APP_PACKAGE, a.getPackageName());
                i.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
                a.startActivity(i);
                return;
            } catch (Exception ignored) {}
        }
        openNotificationSettings(a);
    }

    /** Open this app's notification settings, else its app-details screen. */
    static void openNotificationSettings(Activity a) {
        // Each screen is tried in turn. If neither starts, the only result is a log line.
        try {
            Intent i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            i.putExtra(Settings.EXTRA_APP_PACKAGE, a.getPackageName());
            a.startActivity(i);
        } catch (Exception e) {
            try {
                a.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + a.getPackageName())));
            } catch (Exception e2) { Log.w(TAG, "no settings screen: " + e2); }
        }
    }

    /** Ask the user to exempt us from battery optimization. */
    static void askBackground(Activity a) {
        // The per-app request screen is tried first. If it cannot start, the general optimization
        // list opens instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + a.getPackageName()));
                a.startActivity(i);
                return;
            } catch (Exception ignored) {}
        }
        try { a.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); }
        catch (Exception e) { Log.w(TAG, "no battery screen: " + e); }
    }
}
