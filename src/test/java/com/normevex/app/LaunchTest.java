/*
 * Checks the first launch: the WebView loads the start URL with the app and version query
 * parameters, and the user agent ends with the app's two tokens. The application class must be
 * IntroApp, and a stored push token is added to the URL.
 */
package com.normevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job 1: launch. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageShadow.class})
public class LaunchTest {
    @Rule public AppRule app = new AppRule();

    @Test
    public void launcherLoadsTheStartPageWithTheAppsUserAgent() {
        WebView web = AppRule.web(app.launch());
        assertEquals("https://webapp.example/?app=1&v=38", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getUserAgentString().endsWith("PLUTO_LAB_APP/1.38 NormeVexApp/1.38"));
        assertTrue(RuntimeEnvironment.getApplication() instanceof IntroApp);
    }

    @Test
    public void aStoredTokenGoesIntoTheStartUrl() {
        // A token marked as sent joins the start URL as fcm, URL-encoded, so "tok/1" becomes
        // "tok%2F1".
        RuntimeEnvironment.getApplication().getSharedPreferences("normevex", Context.MODE_PRIVATE)
                .edit().putString("fcm_token", "tok/1").putBoolean("fcm_token_sent", true).apply();
        WebView web = AppRule.web(app.launch());
        assertEquals("https://webapp.example/?app=1&v=38&fcm=tok%2F1", shadowOf(web).getLastLoadedUrl());
    }
}
