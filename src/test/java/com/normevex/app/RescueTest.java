/*
 * Tests that a rescue-accept intent takes the WebView through sign-in and then the call page
 * before the page's accept hook runs, that the hook stops once it answers "ok", and that an open
 * intent or a foreign URL changes that path.
 */
package com.normevex.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 10: a rescue accept drives sign-in, the call page, then the page's accept hook. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageShadow.class})
public class RescueTest {
    @Rule public AppRule app = new AppRule();

    // Either extra may be null, as the open intent below passes.
    static Intent rescue(String action, String callId, String url) {
        return new Intent(action).putExtra(MainActivity.EXTRA_CALL_ID, callId)
                .putExtra(MainActivity.EXTRA_URL, url);
    }

    /** The last load finishes with this session answer; gives the next load. */
    static String finish(WebView web, String session) {
        // Any script the app runs that contains this text gets the session answer as its result.
        PageShadow.answers.put("return 'session'", session);
        // Replays the last load finishing, which the renderer would report.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        // PageShadow posts its answers to the main looper, so idling delivers them and runs the
        // load the app starts in response.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web).getLastLoadedUrl();
    }

    static long hooks() {
        // Counts hook runs over every load so far, not only the latest.
        return PageShadow.scripts.stream().filter(s -> s.contains("plutoRescueAccept(\"c1\")")).count();
    }

    @Test
    public void acceptGoesThroughSignInAndTheCallPageToTheHook() {
        WebView web = AppRule.web(app.launch(rescue(MainActivity.ACTION_RESCUE_ACCEPT, "c1", "/call/c1")));
        // Without a session the accept is parked on the settings page, and a second "none" keeps
        // it there.
        assertEquals("https://webapp.example/settings", finish(web, "\"none\""));
        assertEquals("https://webapp.example/settings", finish(web, "\"none\""));
        // A session lets the pending accept move on to its call page.
        assertEquals("https://webapp.example/call/c1", finish(web, "\"session\""));
        PageShadow.answers.put("plutoRescueAccept(\"c1\")", "\"none\"");
        finish(web, "\"session\"");
        // A "none" answer from the hook leaves the accept pending, so the next load runs it again.
        assertEquals(1, hooks());
        PageShadow.answers.put("plutoRescueAccept(\"c1\")", "\"ok\"");
        finish(web, "\"session\"");
        finish(web, "\"session\"");
        // The "ok" answer ends the accept: the hook ran on the first load after it and not on the
        // second.
        assertEquals(2, hooks()); // ran once more, then stopped
    }

    @Test
    public void openClearsAPendingAcceptAndForeignUrlsFallBackToTheStart() {
        WebView web = AppRule.web(app.launch(rescue(MainActivity.ACTION_RESCUE_ACCEPT, "c1", "https://evil.example/x")));
        // The foreign URL is replaced by the web app's start page.
        assertEquals("https://webapp.example/", finish(web, "\"session\""));
        assertEquals(1, hooks()); // on the target already: hook now
        app.controller.newIntent(rescue(MainActivity.ACTION_RESCUE_OPEN, null, null));
        web.loadUrl("https://webapp.example/feed");
        assertEquals("https://webapp.example/feed", finish(web, "\"none\""));
        app.controller.newIntent(rescue(MainActivity.ACTION_RESCUE_ACCEPT, "", "/call/c2"));
        // An accept with an empty call id still ends on its call page, though the session answer
        // here is "none".
        assertEquals("https://webapp.example/call/c2", finish(web, "\"none\""));
    }
}
