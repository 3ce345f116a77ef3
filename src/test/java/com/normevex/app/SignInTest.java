/*
 * Tests the browser-tab sign-in: an authorize URL met in the WebView opens an outside tab with its
 * redirect set to the app scheme, and the deep link coming back is loaded onto the page it named,
 * or first offered to the page's plutoAuthReturn hook. It also checks which deep links count as
 * returns, which URLs the PlutoAuth bridge will open, and how a session and user id read from the
 * page set or clear the stored state.
 */
package com.normevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Method;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Jobs 5 (browser-tab sign-in and its return) and 6 (sign-in state). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageShadow.class})
public class SignInTest {
    @Rule public AppRule app = new AppRule();

    static final String AUTHORIZE = "https://x.supabase.co/auth/v1/authorize?provider=google"
            + "&redirect_to=https%3A%2F%2Fwebapp.example%2Fhome";

    // Runs posted work, including PageShadow's answers to scripts.
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    // Delivers the deep link to the running activity and gives whatever URL the WebView loaded
    // last after it.
    private String returnTo(String deep) {
        app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(deep)));
        idle();
        return shadowOf(AppRule.web(app.controller.get())).getLastLoadedUrl();
    }

    @Test
    public void authorizeOpensATabAndTheReturnLandsOnTheRememberedPage() {
        MainActivity a = app.launch();
        WebView web = AppRule.web(a);
        // True means the WebView does not load the URL; the app starts an activity for it instead.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, AUTHORIZE));
        Intent tab = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("normevex://auth", tab.getData().getQueryParameter("redirect_to"));

        // The tab returns to a new activity: the base comes from prefs.
        a = app.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("normevex://auth#access_token=at1")));
        // The token fragment is appended to the remembered page, read back even by this fresh
        // activity.
        assertEquals("https://webapp.example/home#access_token=at1",
                shadowOf(AppRule.web(a)).getLastLoadedUrl());
        PageShadow.answers.put("plutoAuthReturn", "\"none\"");
        // With the hook answering "none", the app loads the return itself, here as a query on the
        // remembered page.
        assertEquals("https://webapp.example/home?code=abc", returnTo("normevex://auth?code=abc"));
        PageShadow.answers.put("plutoAuthReturn", "\"page\"");
        // With "page", the page takes the return: no new load happens, so the last URL is still
        // the previous one.
        assertEquals("https://webapp.example/home?code=abc", returnTo("normevex://auth#access_token=at2"));
        // The hook script was given the whole deep link as a quoted string.
        assertTrue(PageShadow.ran("auth#access_token=at2\")"));

        // Started from a popup: the return closes it, so the landing page shows.
        web = AppRule.web(a);
        // Sign-in started from a popup window; after the return the popup is detached from the
        // view tree.
        WebView popup = AppRule.popup(web);
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, AUTHORIZE));
        PageShadow.answers.put("plutoAuthReturn", "\"none\"");
        assertEquals("https://webapp.example/home#access_token=at3", returnTo("normevex://auth#access_token=at3"));
        assertNull(popup.getParent());
    }

    @Test
    public void onlyAppSchemesWithATokenOrCodeAreReturns() throws Exception {
        MainActivity a = app.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("normevex://auth?code=abc")));
        WebView web = AppRule.web(a);
        // No page was remembered in this test, so the return lands on the bare base with the query
        // appended.
        assertEquals("https://webapp.example?code=abc", shadowOf(web).getLastLoadedUrl());
        PageShadow.answers.put("plutoAuthReturn", "\"none\"");
        // This second app scheme also counts, and its token goes into the fragment.
        assertEquals("https://webapp.example#access_token=q", returnTo("lovable://oauth-callback?access_token=q"));
        // A code is loaded as a query whether it arrived in the query or in the fragment.
        assertEquals("https://webapp.example?code=c", returnTo("normevex://auth#code=c"));
        // An unknown scheme is not a return: the last loaded URL stays the same.
        assertEquals("https://webapp.example?code=c", returnTo("other://auth#access_token=x"));

        // In the WebView an app-scheme redirect returns too; PlutoAuth opens auth or own pages only.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "lovable://x#access_token=w"));
        idle();
        assertEquals("https://webapp.example#access_token=w", shadowOf(web).getLastLoadedUrl());
        // The bridge's class need not be public, so its open method is called by reflection.
        Object bridge = shadowOf(web).getJavascriptInterface("PlutoAuth");
        Method open = bridge.getClass().getMethod("open", String.class);
        open.setAccessible(true);
        shadowOf(a).clearNextStartedActivities();
        open.invoke(bridge, "https://evil.example/page");
        open.invoke(bridge, "intent://auth/v1/authorize");
        assertNull(shadowOf(a).getNextStartedActivity());
        open.invoke(bridge, "https://x.lovable.app/~oauth/initiate"); // redirect_uri added
        assertEquals("lovable://oauth-callback",
                shadowOf(a).getNextStartedActivity().getData().getQueryParameter("redirect_uri"));
    }

    /** The page finishes with these answers; gives the stored user id. */
    static String finish(WebView web, String session, String userId) {
        // The session probe gets the session answer and the user-id probe gets its own, each by
        // the text in its script.
        PageShadow.answers.put("'session:'+o.refresh_token", session);
        PageShadow.answers.put("o.user.id", userId);
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://webapp.example/");
        idle();
        // The user id the app stored in its "normevex" preferences, or null.
        return RuntimeEnvironment.getApplication().getSharedPreferences("normevex", 0).getString("user_id", null);
    }

    @Test
    public void aSessionInThePageSetsTheFlagAndUserIdAndItsLossClearsThem() {
        WebView web = AppRule.web(app.launch());
        var c = RuntimeEnvironment.getApplication();
        // A session with a null user id sets the session flag but stores no user id.
        assertNull(finish(web, "\"session:rt1\"", "null"));
        assertTrue(LockGate.sessionAlive(c));
        assertEquals("user-1234-abcd", finish(web, "\"session:rt1\"", "\"user-1234-abcd\""));
        // A "none" session clears the stored user id and the flag together.
        assertNull(finish(web, "\"none\"", "\"\""));
        assertFalse(LockGate.sessionAlive(c));
    }
}
