/*
 * Tests how the page stays usable without a network. OfflineCache stores finished pages on disk,
 * and both the WebView client and the service-worker client serve them while offline. Load errors
 * show a snapshot or the offline page, and a watchdog covers loads that never finish. Reloads on
 * network return and for missing assets share one budget. The ConnectivityManager shadow supplies
 * the network state. What the app displayed is read from the WebView shadow's last
 * loadDataWithBaseURL, and cache writes are polled with AppRule.await.
 */
package com.normevex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL;

/** Job 3: offline pages, load errors, the load watchdog, recovery reloads and their budget. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageShadow.class, SwShadow.class})
public class OfflineTest {
    @Rule public AppRule app = new AppRule();
    static final String U = "https://webapp.example/";
    MainActivity a;
    WebView web;
    WebViewClient c;

    // A minimal request with no headers, never a redirect and never a gesture. NavigationTest
    // reuses it.
    static WebResourceRequest req(String url, String method, boolean main) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return main; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    void launch() {
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET); // not there by default
        // The active network gets the internet capability before launch, so the app starts online.
        shadowOf(cm()).setNetworkCapabilities(cm().getActiveNetwork(), nc);
        a = app.launch();
        web = AppRule.web(a);
        c = shadowOf(web).getWebViewClient();
    }

    static void idle(int s) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s)); }

    /** The shadow tells the app's network callback (onAvailable / onLost). */
    static void net(boolean on) { shadowOf(cm()).setDefaultNetworkActive(on); }

    static ConnectivityManager cm() {
        return RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    }

    // The expected body of any cached page, read from stub data relative to the working directory.
    static String index() throws Exception { return Files.readString(Path.of("stubs/data/index.html")); }

    String offlineHtml() throws Exception {
        return new String(a.getAssets().open("offline.html").readAllBytes(), StandardCharsets.UTF_8);
    }

    LoadDataWithBaseURL shown() { return shadowOf(web).getLastLoadDataWithBaseURL(); }

    static String body(WebResourceResponse r) throws Exception {
        return new String(r.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    void cacheStartPage() {
        c.onPageFinished(web, U);
        // Finishing the start page triggers a save, and this waits until the cache returns it.
        AppRule.await(() -> new OfflineCache(a).get(U) != null);
    }

    @Test
    public void aPageThatNeverFinishesShowsTheLoadErrorAfter25s() throws Exception {
        launch();
        c.onPageStarted(web, U + "slow", null);
        // Nothing is shown at 24 seconds. At 26 seconds the offline page appears, with the stalled
        // URL as its base.
        idle(24);
        assertNull(shown());
        idle(2);
        assertEquals(offlineHtml(), shown().data);
        assertEquals(U + "slow", shown().baseUrl);
        LoadDataWithBaseURL before = shown();
        c.onPageStarted(web, U, null);
        c.onPageFinished(web, U);
        // A clean start and finish cancels the watchdog, so 30 more seconds leave the same shown
        // page in place.
        idle(30);
        assertSame(before, shown());
    }

    @Test
    public void aFinishedPageIsKeptAndServedWhileOfflineAlsoToTheServiceWorker() throws Exception {
        launch();
        cacheStartPage();
        SwShadow.client = null;
        ((IntroApp) a.getApplication()).onActivityCreated(a, null); // how OfflineGuard joins
        ServiceWorkerClient sw = SwShadow.client;
        assertNull(c.shouldInterceptRequest(web, req(U, "GET", true))); // online: always live
        net(false);
        // While offline, the cached start page is served as UTF-8 HTML, both to the page and to
        // the service worker.
        WebResourceResponse r = c.shouldInterceptRequest(web, req(U, "GET", true));
        assertEquals("text/html; charset=utf-8", r.getMimeType());
        assertEquals(index(), body(r));
        assertEquals(index(), body(sw.shouldInterceptRequest(req(U, "GET", false))));
        // An uncached navigation through the service worker gets the offline page. An uncached
        // script gets null and is left to the network.
        assertTrue(body(sw.shouldInterceptRequest(req(U + "new", "GET", true)))
                .contains("مفيش نت"));
        assertNull(sw.shouldInterceptRequest(req(U + "new.js", "GET", false)));
        assertNull(c.shouldInterceptRequest(web, req(U, "POST", true)));
    }

    @Test
    public void loadErrorsShowTheSnapshotOrOfflinePageAndReloadOnceWhenTheNetworkReturns() throws Exception {
        launch();
        cacheStartPage();
        c.onPageStarted(web, U, null);
        c.onReceivedError(web, req(U, "GET", true), null); // online: one quiet retry first
        assertNull(shown());
        // The blank load makes the retry's reload visible: after 3 seconds the page URL is loaded
        // again.
        web.loadUrl("about:blank");
        idle(3);
        assertEquals(U, shadowOf(web).getLastLoadedUrl());
        // A second error while online shows the cached snapshot, with the page URL as its base.
        c.onReceivedError(web, req(U, "GET", true), null);
        assertEquals(index(), shown().data);
        assertEquals(U, shown().baseUrl);

        net(false);
        c.onReceivedError(web, req(U, "GET", true), null);
        assertEquals(offlineHtml(), shown().data);
        web.loadUrl("about:blank");
        // After an offline error, the network's return reloads the page at once.
        net(true);
        assertEquals(U, shadowOf(web).getLastLoadedUrl());
        web.loadUrl("about:blank");
        // onAvailable without an earlier offline error reloads nothing.
        shadowOf(cm()).getNetworkCallbacks().iterator().next().onAvailable(null); // not offline before
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
    }

    /** One offline error and the network's return; true when that reloaded the page. */
    boolean dropAndReturn() {
        c.onPageStarted(web, U, null);
        net(false);
        c.onReceivedError(web, req(U, "GET", true), null);
        web.loadUrl("about:blank");
        net(true);
        return U.equals(shadowOf(web).getLastLoadedUrl());
    }

    // A 404 on a subresource under assets leads to a reload of the page 1 second later, while the
    // budget allows it.
    boolean missingAssetReloads() {
        web.loadUrl("about:blank");
        c.onReceivedHttpError(web, req(U + "assets/x.js", "GET", false),
                new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", null, null));
        idle(1);
        return U.equals(shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void recoveryReloadsShareABudgetOfFourResetOnlyByACleanFinish() {
        launch();
        // Four network-return reloads succeed and the fifth does not. A missing-asset reload is
        // then refused as well, because both draw on the same budget.
        for (int i = 0; i < 4; i++) assertTrue(dropAndReturn());
        assertFalse(dropAndReturn());
        assertFalse(missingAssetReloads()); // same budget
        c.onPageFinished(web, U); // a failed load finishing resets nothing
        assertFalse(dropAndReturn());
        c.onPageStarted(web, U, null);
        c.onPageFinished(web, U); // clean
        // The page's text answer "3" counts as a nearly blank render after a clean finish. That
        // leads to a reload 3 seconds later.
        PageShadow.answers.put("innerText", "3"); // the page rendered (almost) blank
        web.loadUrl("about:blank");
        idle(3);
        assertEquals(U, shadowOf(web).getLastLoadedUrl());
        assertTrue(missingAssetReloads());
        // A missing-asset reload is allowed once per clean page, and the network-return reload
        // works again after the reset.
        assertFalse(missingAssetReloads()); // once per clean page
        assertTrue(dropAndReturn());
    }

    @Test
    public void cachesAreWipedOnceAfterAnAppUpdate() {
        // A stored version one below the current one makes the launch act as the first after an
        // update.
        RuntimeEnvironment.getApplication().getSharedPreferences("normevex", Context.MODE_PRIVATE)
                .edit().putInt("native_cache_v", BuildConfig.VERSION_CODE - 1).apply();
        launch();
        assertTrue(shadowOf(web).wasClearCacheCalled());
        c.onPageFinished(web, U);
        // Across two page finishes, the script containing getRegistrations runs once. The relaunch
        // that follows does not clear the cache again.
        c.onPageFinished(web, U);
        assertEquals(1, PageShadow.scripts.stream().filter(s -> s.contains("getRegistrations")).count());
        launch();
        assertFalse(shadowOf(web).wasClearCacheCalled());
    }

    @Test
    public void theCacheKeepsOnlySuccessfulHtmlAndPrunesTheOldestPastTwoHundredPages() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        OfflineCache cache = new OfflineCache(ctx);
        // Pages are stored in a folder named after the version code.
        File dir = new File(ctx.getCacheDir(), "pages_" + BuildConfig.VERSION_CODE);
        // The version file is never kept, and a 302 from the local server is not a success. Both
        // later read back as null.
        cache.save(U + "app-version.json", null, null);
        HttpServer down = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        down.createContext("/", x -> {
            x.getResponseHeaders().set("Content-Type", "text/html");
            x.sendResponseHeaders(302, 3); // no Location: not followed, body readable
            x.getResponseBody().write("<p>".getBytes());
            x.close();
        });
        down.start();
        String err = "http://127.0.0.1:" + down.getAddress().getPort() + "/";
        cache.save(err, null, null);
        String[] first = null;
        for (int i = 0; i <= 200; i++) {
            cache.save(U + "?p=" + i, "a=b", "UA");
            // Each saved page adds two files. After page i there are 2i+2 files, capped at 400, so
            // page 199 reaches 400. Page 200 pushes out page 0's pair.
            int n = Math.min(2 * i + 2, 400);
            if (i < 200) AppRule.await(() -> dir.list().length == n);
            // Keeps page 0's two file names, which are the oldest, so their removal can be checked
            // later.
            if (i == 0) first = dir.list();
        }
        String[] gone = first;
        AppRule.await(() -> dir.list().length == 400 && !new File(dir, gone[0]).exists()
                && !new File(dir, gone[1]).exists());
        assertNull(cache.get(U + "app-version.json"));
        assertNull(cache.get(err));
        down.stop(0);
        // Page 0 was pruned and page 1 kept. Page 200's body matches the stub index.
        assertNull(cache.get(U + "?p=0"));
        assertNotNull(cache.get(U + "?p=1"));
        assertEquals(index(), new String(cache.get(U + "?p=200").body, StandardCharsets.UTF_8));
    }
}
