/*
 * Checks push-token registration, the update offer and the what's-new dialog against the local
 * Backend, reading the app's normevex preferences directly for the flags it writes. Most tests use
 * the rule's backend over stubs/data; serve starts a second one over a temp dir and repoints the
 * app's hosts, so a test can rewrite one file between checks, and that test must stop the backend
 * itself.
 */
package com.normevex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.view.*;
import android.webkit.WebView;
import android.widget.TextView;

import com.normevex.stubs.Backend;
import com.normevex.stubs.BackendHosts;

import java.nio.file.*;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

/** Jobs 11 (push token), 16 (update), 17 (what's new) and their rules. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageShadow.class})
public class BackendJobsTest {
    @Rule public AppRule app = new AppRule();
    final Context ctx = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = ctx.getSharedPreferences("normevex", Context.MODE_PRIVATE);
    // Set by serve; writing into it changes what the second backend answers.
    Path data;

    void newToken(String t) {
        // Calls onNewToken directly on a service built by Robolectric, as a token refresh would
        // reach it.
        Robolectric.buildService(PlutoMessagingService.class).create().get().onNewToken(t);
    }

    boolean registered(String t) {
        // Registrations are the raw request bodies, so this matches the token field as compact
        // JSON with no spaces.
        return app.backend.registrations().stream().anyMatch(r -> r.contains("\"token\":\"" + t + "\""));
    }

    /** A second Backend over a temp dir holding one file; the app's hosts now point at it. */
    Backend serve(String name, String body) throws Exception {
        data = Files.createTempDirectory("data");
        Files.writeString(data.resolve(name), body);
        Backend b = Backend.start(0, data);
        BackendHosts.install(b.port());
        return b;
    }

    @Test
    public void newTokenIsRegisteredAndReloadsTheStartPageOnce() {
        MainActivity a = app.launch();
        newToken("t1");
        AppRule.await(() -> registered("t1") && prefs.getBoolean("fcm_token_sent", false));
        assertFalse(TokenRegistrar.needsRetry(ctx));
        // The start page is reloaded with the token added as fcm; 38 is also the version code the
        // what's-new tests find stored after a first install.
        String reloaded = "https://webapp.example/?app=1&v=38&fcm=t1";
        assertEquals(reloaded, shadowOf(AppRule.web(a)).getLastLoadedUrl());
        newToken("t2");
        AppRule.await(() -> registered("t2"));
        // A second token is registered but causes no second reload.
        assertEquals(reloaded, shadowOf(AppRule.web(a)).getLastLoadedUrl());
    }

    @Test
    public void retryIsNeededUntilTheStoredTokenIsSent() throws Exception {
        // With no listener set, only TokenRegistrar's stored state shows the outcome.
        TokenRegistrar.setListener(null);
        assertFalse(TokenRegistrar.needsRetry(ctx));
        newToken("t1");
        // Right after a new token arrives, a retry is needed until its send succeeds.
        assertTrue(TokenRegistrar.needsRetry(ctx));
        AppRule.await(() -> !TokenRegistrar.needsRetry(ctx));
        app.backend.stop(); // the send fails
        newToken("t2");
        // With the backend stopped the send fails; the sleep gives it time to, and the newest
        // token stays stored and unsent.
        Thread.sleep(300);
        assertTrue(TokenRegistrar.needsRetry(ctx));
        assertEquals("t2", TokenRegistrar.lastToken(ctx));
    }

    /** Accepts the update dialog and returns the URL the app opened. */
    static String acceptUpdate(MainActivity a, String version) {
        AppRule.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("تحديث PLUTO LAB", shadowOf(d).getTitle().toString());
        // The message carries the offered version name in parentheses.
        assertTrue(shadowOf(d).getMessage().toString().contains("(" + version + ")"));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String[] url = {null};
        AppRule.await(() -> {
            // Drains every started activity and keeps the data of the last VIEW intent; all others
            // are skipped.
            for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; )
                if (Intent.ACTION_VIEW.equals(i.getAction())) url[0] = i.getDataString();
            return url[0] != null;
        });
        return url[0];
    }

    @Test
    public void newerVersionOffersTheVersionedApk() {
        String url = acceptUpdate(app.launch(), "1.39");
        // The APK name is built from the version name, v carries the offered version code and t
        // varies, so only the prefix is checked.
        assertTrue(url, url.startsWith("https://push-backend.example/PLUTO-LAB-1.39.apk?v=44&t="));
    }

    @Test
    public void updateFallsBackToTheGivenApkAndBuildsApkUrls() throws Exception {
        Backend b = serve("app-version.json", "{\"versionCode\":45,\"versionName\":\"1.50\","
                + "\"apk\":\"https://push-backend.example/PLUTO-LAB-latest.apk\"}");
        try {
            String url = acceptUpdate(app.launch(), "1.50"); // no PLUTO-LAB-1.50.apk there
            // The fallback URL still gets v and t appended.
            assertTrue(url, url.startsWith("https://push-backend.example/PLUTO-LAB-latest.apk?v=45&t="));
            List<String> got = new ArrayList<>();
            // Three payloads: a name only, so the APK URL is built from it; no name and a relative
            // apk, so the code 47 stands in as the name and the path is resolved against the
            // backend host; and code 38, not newer, so no callback.
            for (String m : new String[] {"{\"versionCode\":46,\"versionName\":\"1.51\"}",
                    "{\"versionCode\":47,\"apk\":\"/x.apk\"}", "{\"versionCode\":38}"}) {
                Files.writeString(data.resolve("app-version.json"), m);
                int before = got.size();
                UpdateChecker.check((code, name, apk, notes) -> got.add(code + " " + name + " " + apk));
                // Code 38 never calls back, so after a pause the await ends at once and got stays
                // as it was.
                if (m.contains("38")) Thread.sleep(500);
                AppRule.await(() -> got.size() > before || m.contains("38"));
            }
            assertEquals(List.of("46 1.51 https://push-backend.example/PLUTO-LAB-1.51.apk",
                    "47 47 https://push-backend.example/x.apk"), got);
        } finally {
            b.stop();
        }
    }

    // Depth-first, each TextView's text on its own line, in view order.
    static void texts(View v, StringBuilder out) {
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            texts(((ViewGroup) v).getChildAt(i), out);
    }

    /** Text of the shown "what's new" dialog, or null. */
    static String whatsNew() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            StringBuilder sb = new StringBuilder();
            texts(d.getWindow().getDecorView(), sb);
            // The dialog is recognised by its title text.
            if (sb.indexOf("الجديد في PLUTO LAB") >= 0) return sb.toString();
        }
        return null;
    }

    @Test
    public void pageFinishShowsWhatsNewSinceTheSeenVersion() {
        prefs.edit().putInt("seen_version_code", 30).putString("seen_version_name", "1.30")
                .putBoolean("notif_health_shown", true).apply();
        WebView web = AppRule.web(app.launch());
        // Finishing the start page is what triggers the what's-new check.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://webapp.example/?app=1&v=38");
        AppRule.await(() -> whatsNew() != null);
        // Items are numbered with Arabic-Indic digits, one per line.
        assertTrue(whatsNew().contains("١. تسجيل صوتي أسرع\n٢. إصلاح إشعارات التحديث\n٣. دعم العمل دون اتصال"));
        assertEquals(38, prefs.getInt("seen_version_code", 0));
    }

    @Test
    public void whatsNewComparesCodesElseNamesAndSkipsFirstInstall() throws Exception {
        // Seen is code 30, name 1.30: code 36 is newer, code 30 is not, 1.31 is newer by name, 1.4
        // is older because name parts compare as numbers (4 < 30), and 1.30 is equal; only A and B
        // should show, in file order.
        Backend b = serve("changelog.json", "{\"updates\":[{\"versionCode\":36,\"items\":[\"A\"]},"
                + "{\"versionCode\":30,\"items\":[\"old code\"]},{\"version\":\"1.31\",\"items\":[\"B\"]},"
                + "{\"version\":\"1.4\",\"items\":[\"old name\"]},{\"version\":\"1.30\",\"items\":[\"same\"]}]}");
        try {
            Activity a = Robolectric.setupActivity(Activity.class);
            // Nothing stored as seen counts as a first install: code 38 is recorded and no dialog
            // is shown.
            WhatsNew.maybeShow(a); // first install
            Thread.sleep(300);
            // The always-true condition just idles the main looper once.
            AppRule.await(() -> true);
            assertEquals(38, prefs.getInt("seen_version_code", 0));
            assertTrue(ShadowDialog.getShownDialogs().isEmpty());
            prefs.edit().putInt("seen_version_code", 30).putString("seen_version_name", "1.30").apply();
            WhatsNew.maybeShow(a);
            AppRule.await(() -> whatsNew() != null);
            assertTrue(whatsNew().endsWith("1.33.3\n١. A\n٢. B\nتمام\n"));
        } finally {
            b.stop();
        }
    }
}
