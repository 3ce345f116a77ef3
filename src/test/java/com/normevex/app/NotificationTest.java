/*
 * Tests how Notifier posts pushes received by PlutoMessagingService, which channel each kind gets,
 * and how MainActivity handles tap and action intents. It also tests NotifHealth's report on what
 * stops notifications reaching the user. Pushes are built from RemoteMessage data and passed
 * straight to onMessageReceived. The posted notifications are read back through the
 * NotificationManager shadow. Because the app classes are instrumented, idling the looper also
 * moves the clock that the repeat check uses.
 */
package com.normevex.app;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.app.NotificationManager.IMPORTANCE_NONE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 9 (pushes), 12 (notification health). App classes instrumented: their clock is idleFor's. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageShadow.class}, instrumentedPackages = {"com.normevex.app"})
public class NotificationTest {
    @Rule public AppRule app = new AppRule();
    final Application ctx = RuntimeEnvironment.getApplication();
    final NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    final SharedPreferences.Editor prefs = ctx.getSharedPreferences("normevex", 0).edit();

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void pushesPostByKindAndATapOpensTheirUrl() {
        shadowOf(ctx).grantPermissions(POST_NOTIFICATIONS);
        PlutoMessagingService svc = Robolectric.buildService(PlutoMessagingService.class).create().get();
        // Five pushes go out, and the looper idles before each one: 2 seconds, or 1 second before
        // a notice. The second notice therefore arrives 1 second after the first and is dropped,
        // which leaves four notifications.
        for (String kind : new String[] {"rescue", "call", "like", "notice", "notice"}) {
            idle(kind.equals("notice") ? 1000 : 2000);  // the repeated notice, 1 s later, is dropped
            svc.onMessageReceived(new RemoteMessage.Builder("x@gcm.googleapis.com")
                    .addData("kind", kind).addData("title", "t9 " + kind)
                    .addData("call_id", "c9").addData("url", "/p/" + kind)
                    .addData("accent", kind.equals("like") ? "#1a2b3c" : "#1a2b3").build());
        }
        assertEquals(4, shadowOf(nm).size());
        Map<String, Notification> n = new HashMap<>();
        for (Notification each : shadowOf(nm).getAllNotifications()) {
            // The notifications are keyed by channel id. Each surviving kind lands on its own
            // channel, so the map holds all four.
            n.put(each.getChannelId(), each);
            assertEquals(R.layout.notif_pluto, each.contentView.getLayoutId());
        }
        Notification.Action[] rescue = n.get("pluto_rescue_v2").actions;
        assertEquals(2, rescue.length);
        // The rescue actions are accept and then open, and each carries the push's call id as an
        // extra.
        for (int i = 0; i < 2; i++) {
            Intent it = shadowOf(rescue[i].actionIntent).getSavedIntent();
            assertEquals(i == 0 ? MainActivity.ACTION_RESCUE_ACCEPT : MainActivity.ACTION_RESCUE_OPEN, it.getAction());
            assertEquals("c9", it.getStringExtra("pluto_call_id"));
        }
        Notification call = n.get("pluto_calls");
        assertEquals(2, call.actions.length);
        assertTrue((call.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(0xFF1A2B3C, n.get("pluto_likes_v1").color);
        assertEquals(0xFF58E666, call.color);  // bad accent: green

        MainActivity a = app.launch();
        // The notice's content intent loads its url path on the app's host.
        app.controller.newIntent(shadowOf(n.get("pluto_default_v2").contentIntent).getSavedIntent());
        assertEquals("https://webapp.example/p/notice", shadowOf(AppRule.web(a)).getLastLoadedUrl());
        // Declining the call removes its ongoing notification and leaves the page where it is.
        app.controller.newIntent(shadowOf(call.actions[1].actionIntent).getSavedIntent());
        assertEquals(3, shadowOf(nm).size());
        for (Notification each : shadowOf(nm).getAllNotifications()) assertNotEquals("pluto_calls", each.getChannelId());
        assertEquals("https://webapp.example/p/notice", shadowOf(AppRule.web(a)).getLastLoadedUrl());
    }

    @Test
    public void channelRules() {
        // The requested channel "pluto_calls" wins even with spaces around it. Any kind containing
        // "like", in any case, goes to likes, even over a requested notices channel. Rescue
        // outranks like, and an old rescue channel is moved to v2. "Call" alone maps to calls, but
        // "video_call" falls to the default channel.
        assertEquals("pluto_calls", Notifier.channelFor("like", " pluto_calls "));
        assertEquals("pluto_likes_v1", Notifier.channelFor("post_LIKE", "pluto_notices"));
        assertEquals("pluto_rescue_v2", Notifier.channelFor("rescue_like", "pluto_rescue_v1"));
        assertEquals("pluto_calls", Notifier.channelFor("Call", null));
        assertEquals("pluto_default_v2", Notifier.channelFor("video_call", null));
    }

    @Test
    public void notificationsOffShowThePopupOnceWithItsFixAndTheBridgeReports() {
        prefs.putString("fcm_token", "tok").putBoolean("fcm_token_sent", true).apply();
        shadowOf(ctx).grantPermissions(POST_NOTIFICATIONS);
        shadowOf(nm).setNotificationsEnabled(false);
        MainActivity a = app.launch();
        WebView web = AppRule.web(a);
        nm.getNotificationChannel("pluto_rescue_v2").setImportance(IMPORTANCE_NONE);
        // The bridge answers with four fields in a fixed order. The rescue channel set to
        // IMPORTANCE_NONE just before the call is what makes muted "yes".
        assertEquals("{\"notifications\":\"on\",\"background\":\"blocked\",\"token\":\"registered\",\"muted\":\"yes\"}",
                ((MainActivity.NativeBridge) shadowOf(web).getJavascriptInterface("NormeVexNative")).notificationHealth());
        // Two page finishes still show only one popup.
        for (int i = 0; i < 2; i++) shadowOf(web).getWebViewClient().onPageFinished(web, "https://webapp.example/");
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Dialog popup = ShadowDialog.getLatestDialog();
        ArrayList<View> button = new ArrayList<>();
        // The button is found by its label text. Clicking it opens the app notification settings
        // for this package.
        popup.getWindow().getDecorView().findViewsWithText(button, "افتح إعدادات الإشعارات", View.FIND_VIEWS_WITH_TEXT);
        button.get(0).performClick();
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("com.normevex.app", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void healthProblemsComeOffThenMutedThenToken() {
        Notifier.ensureChannels(ctx);
        // first_seen_at is set and the clock then moves 70 seconds, so a missing token counts as a
        // problem.
        prefs.putLong("first_seen_at", 1).apply();
        idle(70_000);  // over a minute since first seen, still no token
        NotificationChannel notices = nm.getNotificationChannel("pluto_default_v2");
        shadowOf(nm).setNotificationsEnabled(false);
        notices.setImportance(IMPORTANCE_NONE);
        // The checks come off in order: OFF is reported before MUTED, and MUTED before TOKEN. Each
        // fix uncovers the next problem.
        assertEquals(NotifHealth.OFF, NotifHealth.problem(ctx));
        shadowOf(nm).setNotificationsEnabled(true);
        assertEquals(NotifHealth.MUTED, NotifHealth.problem(ctx));
        notices.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
        assertEquals(NotifHealth.TOKEN, NotifHealth.problem(ctx));
    }
}
