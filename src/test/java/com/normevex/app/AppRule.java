/*
 * A JUnit rule around each test: before it, PageShadow's recorded state is cleared, a Backend is
 * started on a free port over stubs/data, and the app's hosts are pointed at that port; after it,
 * that backend is stopped. Tests launch MainActivity through the rule, reach the WebView and its
 * shadow with the static helpers, and use await to let background work finish.
 */
package com.normevex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.normevex.stubs.Backend;
import com.normevex.stubs.BackendHosts;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the backends' stand-in, points the app's hosts at it, and launches the app. */
public class AppRule extends ExternalResource {
    Backend backend;
    /**
     * Null until launch; holds the last launched activity's controller so a test can pause and
     * resume it.
     */
    ActivityController<MainActivity> controller;

    @Override protected void before() throws Throwable {
        // PageShadow keeps static state, so it is cleared before every test.
        PageShadow.forget();
        // Port 0 lets the system pick a free port, which install then uses.
        backend = Backend.start(0, Path.of("stubs/data"));
        BackendHosts.install(backend.port());
    }

    @Override protected void after() {
        backend.stop();
    }

    /** Launches MainActivity as the launcher does. */
    MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    MainActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    /** The app's main WebView. */
    static WebView web(MainActivity a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        // Relies on the WebView being the first child of the content view's first child; any other
        // layout breaks this cast.
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** A window the page opens, made through the app's onCreateWindow. */
    static WebView popup(WebView web) {
        WebView.WebViewTransport t = web.new WebViewTransport();
        if (!shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true,
                Message.obtain(new Handler(Looper.getMainLooper()), 0, t))) throw new AssertionError("no popup");
        return t.getWebView();
    }

    static PageShadow page(WebView w) {
        return (PageShadow) org.robolectric.shadow.api.Shadow.extract(w);
    }

    /** Runs the main looper until the condition holds (background threads do real I/O). */
    static void await(BooleanSupplier done) {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!done.getAsBoolean()) {
            // Ten seconds at most: each pass idles the main looper, then sleeps 20 ms to give
            // background threads time.
            if (System.nanoTime() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
