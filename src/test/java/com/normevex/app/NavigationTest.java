/*
 * Tests link routing in the main WebView client, the back key, downloads and recovery from a
 * renderer crash. ShadowActivity is used to read the intents the activity starts. launch() drains
 * the intents started during startup, so each check sees only what its own action started. open()
 * passes a main-frame GET request to shouldOverrideUrlLoading. A true result means the app handled
 * the link outside the WebView.
 */
package com.normevex.app;

import static com.normevex.app.OfflineTest.req;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.util.Pair;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;

/** Jobs 4 (link routing and back), 15 (downloads) and 21 (renderer crash). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageShadow.class, SwShadow.class})
public class NavigationTest {
    @Rule public AppRule app = new AppRule();
    MainActivity a;
    WebView web;
    ShadowActivity sa;

    void launch() {
        a = app.launch();
        web = AppRule.web(a);
        sa = shadowOf(a);
        // The loop body is empty: each call takes one started intent off the queue until none
        // remain.
        while (sa.getNextStartedActivity() != null) { }
    }

    boolean open(String url) {
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, req(url, "GET", true));
    }

    @Test
    public void internalLinksStaySystemSchemesAndOtherHostsLeaveUnknownSchemesStay() {
        launch();
        // A subdomain of the app's host stays in the WebView and starts nothing.
        assertFalse(open("https://m.webapp.example/x"));
        assertNull(sa.getNextStartedActivity());
        assertTrue(open("tel:+201001234567"));
        Intent i = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("tel:+201001234567", i.getDataString());
        // An intent: link is parsed into the intent it describes. Its scheme and path become the
        // data, and its package is kept.
        assertTrue(open("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"));
        i = sa.getNextStartedActivity();  // the intent the link describes
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("zxing://scan/", i.getDataString());
        assertEquals("com.example.scanner", i.getPackage());
        assertTrue(open("https://notwebapp.example/"));
        assertEquals("https://notwebapp.example/", sa.getNextStartedActivity().getDataString());
        // An unknown scheme is left to the WebView, and no activity is started.
        assertFalse(open("foo:bar"));
        assertNull(sa.getNextStartedActivity());
    }

    @Test
    public void backClosesThePopupThenGoesBackThenMovesTheTaskBack() {
        launch();
        WebView popup = AppRule.popup(web);
        assertNotNull(popup.getParent());
        shadowOf(web).setCanGoBack(true);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press only removes the popup, with no goBack call. The second goes back
        // in history. With no history left, the task moves to the back instead of the activity
        // finishing.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertNull(popup.getParent());
        assertEquals(0, shadowOf(web).getGoBackInvocations());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(sa.isTaskMovedToBack());
        shadowOf(web).setCanGoBack(false);
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(sa.isTaskMovedToBack());
        assertFalse(a.isFinishing());
    }

    @Test
    public void aDownloadGoesToTheSystemWithThePagesCookieAndItsFileName() {
        launch();
        String url = "https://webapp.example/files/get?id=7";
        // The cookie set for the download URL must show up as a Cookie header on the
        // DownloadManager request.
        CookieManager.getInstance().setCookie(url, "a=b");
        // The filename in the Content-Disposition value becomes both the request title and the
        // last part of the destination path.
        shadowOf(web).getDownloadListener().onDownloadStart(url, "UA/1",
                "attachment; filename=\"report.pdf\"", "application/pdf", 10);
        ShadowDownloadManager dm = shadowOf(a.getSystemService(DownloadManager.class));
        assertEquals(1, dm.getRequestCount());
        ShadowDownloadManager.ShadowRequest r = shadowOf(dm.getRequest(0));
        assertEquals(url, r.getUri().toString());
        assertTrue(r.getRequestHeaders().contains(Pair.create("Cookie", "a=b")));
        assertEquals("report.pdf", r.getTitle());
        assertTrue(r.getDestination().toString().endsWith("/report.pdf"));
    }

    @Test
    public void aRendererCrashRestartsTheActivityInAFreshTask() {
        launch();
        WebViewClient c = shadowOf(web).getWebViewClient();
        // Returning true tells the WebView the app has handled the dead renderer. The app then
        // starts a new MainActivity and finishes this one.
        assertTrue(c.onRenderProcessGone(web, null));
        Intent i = sa.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        // Both flags must be set. The mask ignores any other flags on the intent.
        int fresh = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(fresh, i.getFlags() & fresh);
        assertTrue(a.isFinishing());
        // The crashed controller is destroyed only after the new activity has launched. A token
        // arriving after that still reloads the restarted page with fcm added.
        ActivityController<MainActivity> crashed = app.controller;
        MainActivity restarted = app.launch(i);
        crashed.destroy();
        Robolectric.buildService(PlutoMessagingService.class).create().get().onNewToken("tok-after-crash");
        assertEquals("https://webapp.example/?app=1&v=38&fcm=tok-after-crash",
                shadowOf(AppRule.web(restarted)).getLastLoadedUrl());
    }
}
