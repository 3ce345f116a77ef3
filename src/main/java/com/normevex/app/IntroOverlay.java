/*
 * Runs the intro as a small state machine. IDLE or FINISHED may start a new intro,
 * WEBVIEW_STARTING waits for the page, WEBVIEW_PLAYING means the page confirmed playback,
 * NATIVE_STARTING means the work has passed to IntroNative, and FINISHED ends every path. State
 * changes happen under the class lock, while view and timer work is pushed onto the main thread
 * through run(), because bridge calls from the page arrive on another thread. show() applies a 30s
 * repeat gate and loads the bundled page. The watchdog, a status probe and load errors decide
 * whether to fall back to the native player, while the cap, a tap or the page's done signal call
 * finish(). dismissNow() is the common exit and also stops the native player.
 */
package com.normevex.app;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * Cold-start intro: the bundled intro.html page, run in a full-screen
 * WebView over the activity content.
 *
 * Flow: show page -> page signals "playing" through the PlutoIntro bridge,
 * which cancels the watchdog. If the watchdog fires after WATCHDOG_MS and the
 * page is not playing, or the page fails to load or reports an error, the
 * WebView is removed and IntroNative plays the bundled intro.mp4 instead.
 * A cap ends the intro after MAX_VISIBLE_MS; a tap or the page's "done"
 * signal ends it earlier.
 */
public final class IntroOverlay {

    private static final long MAX_VISIBLE_MS = 6500L;
    private static final long WATCHDOG_MS = 2500L;
    private static final long MIN_REPEAT_MS = 30000L;
    /**
     * Measured with uptime, so the 30s gate ignores wall-clock changes.
     */
    private static volatile long lastShownAt = 0L;

    private static final int IDLE = 0;
    private static final int WEBVIEW_STARTING = 1;
    private static final int WEBVIEW_PLAYING = 2;
    private static final int NATIVE_STARTING = 3;
    private static final int FINISHED = 4;
    /**
     * Starts as FINISHED, which showPage() treats like IDLE, so the first show needs no reset.
     */
    private static volatile int state = FINISHED;

    private static Activity shownOn;
    private static FrameLayout overlay;
    private static WebView page;
    private static Handler handler;
    private static Runnable watchdog;
    private static Runnable cap;
    private static ViewGroup host;

    static boolean isFinished() { return state == FINISHED; }
    /**
     * IntroNative.show() checks this, so the native player only starts through the handoff in
     * onPageFailedStarting().
     */
    static boolean nativeAllowed() { return state == NATIVE_STARTING; }
    /** The native player has ended on its own, which ends the intro as well. */
    static void nativeEnded() {
        synchronized (IntroOverlay.class) { if (state == NATIVE_STARTING) state = FINISHED; }
    }

    static void show(Activity activity) {
        if (activity == null || activity.isFinishing() || overlay != null) return;
        long now = SystemClock.uptimeMillis();
        // For example, a show at uptime 100000 ms blocks every further show until 130000 ms, and 0
        // means never shown. The gate is stamped before loading, so a failed attempt still counts.
        if (lastShownAt != 0L && (now - lastShownAt) < MIN_REPEAT_MS) return;
        lastShownAt = now;
        showPage(activity, "file:///android_asset/intro.html");
    }

    /** Loads the given URL into the intro overlay; show() passes the bundled asset. */
    static void showPage(final Activity activity, String url) {
        if (activity == null || activity.isFinishing() || overlay != null) return;
        synchronized (IntroOverlay.class) {
            // The check and the transition happen together under the lock, so two callers cannot
            // both start an intro.
            if (state != IDLE && state != FINISHED) return;
            state = WEBVIEW_STARTING;
        }
        try {
            final ViewGroup content = activity.findViewById(android.R.id.content);
            // Resets to FINISHED so a later show is not blocked by a stuck starting state.
            if (content == null) { state = FINISHED; return; }

            final WebView wv = new WebView(activity);
            wv.setBackgroundColor(0xFF000000);
            wv.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            wv.setFocusable(false);
            wv.setLongClickable(false);
            WebSettings s = wv.getSettings();
            s.setJavaScriptEnabled(true);
            s.setAllowFileAccess(true);
        // Lets the file:///android_asset page load further resources.
        s.setAllowFileAccessFromFileURLs(true);
        s.setAllowContentAccess(true);
        // The intro plays with sound without waiting for a user gesture.
        s.setMediaPlaybackRequiresUserGesture(false);
        // No DOM storage for the intro page.
        s.setDomStorageEnabled(false);
        // The page signals playing, done and error through this name, and each Bridge method leads
        // into the state handlers below.
        wv.addJavascriptInterface(new Bridge(), "PlutoIntro");

            wv.setWebViewClient(new WebViewClient() {
                @Override public void onReceivedError(WebView v, WebResourceRequest r,
                                                      WebResourceError e) {
                    // Only main-frame failures trigger the fallback; a missing sub-resource leaves
                    // the page running.
                    if (r != null && r.isForMainFrame()) onPageFailedStarting();
                }
                @Override @SuppressWarnings("deprecation")
                public void onReceivedError(WebView v, int code, String desc, String url) {
                    // The deprecated variant carries no request, so every error it reports is
                    // treated as a page failure.
                    onPageFailedStarting();
                }
            });

            // Tap anywhere dismisses the intro.
            View.OnTouchListener tap = new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent ev) {
                    if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) finish();
                    // Returning true consumes every touch so nothing reaches the activity beneath.
                    // Only ACTION_DOWN ends the intro, so one tap dismisses it once.
                    return true;
                }
            };
            wv.setOnTouchListener(tap);

            // Full-screen black wrapper; taps on it dismiss as well.
            FrameLayout ov = new FrameLayout(activity);
            ov.setBackgroundColor(0xFF000000);
            ov.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ov.addView(wv);
            ov.setOnTouchListener(tap);
            content.addView(ov);
            // The static references are set only after the overlay is attached; dismissWebView()
            // uses host and overlay to detach it.
            overlay = ov;
            page = wv;
            host = content;
            shownOn = activity;

            handler = new Handler(Looper.getMainLooper());
            watchdog = new Runnable() { public void run() { handOverIfNotPlaying(); } };
            cap = new Runnable() { public void run() { finish(); } };
            // The probe reads a page global that defaults to 'none'. evaluateJavascript returns
            // the result JSON-encoded, so handOverIfNotPlaying() matches it with contains() rather
            // than equality.
            probe = new PageProbe() {
                public void query(final ValueCallback<String> cb) {
                    try {
                        wv.evaluateJavascript("(window.__plutoIntroState||'none')", cb);
                    } catch (Throwable t) {
                        cb.onReceiveValue("none");
                    }
                }
            };
            // The watchdog checks at 2500 ms and the cap ends everything at 6500 ms; confirmed
            // playback removes only the watchdog.
            handler.postDelayed(watchdog, WATCHDOG_MS);
            handler.postDelayed(cap, MAX_VISIBLE_MS);
            wv.loadUrl(url);
        } catch (Throwable t) {
            onPageFailedStarting();
        }
    }

    /** Page reported playback actually started (any thread). Cancels the
     *  watchdog only — the cap keeps ticking. */
    static void onPagePlaying() {
        synchronized (IntroOverlay.class) {
            if (state != WEBVIEW_STARTING) return;
            state = WEBVIEW_PLAYING;
        }
        run(new Runnable() { public void run() {
            if (watchdog != null && handler != null) handler.removeCallbacks(watchdog);
        }});
    }

    static void onPageFailed() {
        synchronized (IntroOverlay.class) {
            if (state != WEBVIEW_STARTING) return;
        }
        // The state is checked again inside onPageFailedStarting(), so a race with onPagePlaying()
        // between the two checks still gives at most one handoff.
        onPageFailedStarting();
    }

    private static void onPageFailedStarting() {
        synchronized (IntroOverlay.class) {
            if (state != WEBVIEW_STARTING) return;
            // Leaving WEBVIEW_STARTING here turns duplicate failure reports, late probe answers
            // and the watchdog into no-ops.
            state = NATIVE_STARTING;
        }
        // Captured before dismissWebView() clears shownOn, because the runnable may run later.
        final Activity a = shownOn;
        run(new Runnable() { public void run() {
            // The WebView and its timers go first, so IntroNative runs on its own 2s and 6.5s
            // timers and the page's cap cannot end it. For example, a watchdog at 2500 ms followed
            // by an 800 ms silent probe starts the native player at about 3300 ms, and it may then
            // run for up to another 6500 ms.
            dismissWebView();
            try {
                // With no live screen to play on, the intro ends here instead of staying handed off.
                if (a != null && !a.isFinishing()) IntroNative.show(a);
                else finish();
            } catch (Throwable t) {
                finish();
            }
        }});
    }

    /** Watchdog tick: a page still not playing after WATCHDOG_MS gets one
     *  status query before any handoff. No answer within 800ms counts as
     *  not playing. */
    interface PageProbe { void query(ValueCallback<String> cb); }
    private static PageProbe probe;

    private static void handOverIfNotPlaying() {
        synchronized (IntroOverlay.class) {
            if (state != WEBVIEW_STARTING) return;
        }
        PageProbe p = probe;
        // Without a probe, the watchdog hands over at once.
        if (p == null) { onPageFailedStarting(); return; }
        // The flag makes the answer count only once: whichever of the real reply and the 800 ms
        // timeout arrives first decides, and the other is dropped.
        final boolean[] settled = {false};
        final ValueCallback<String> answer = new ValueCallback<String>() {
            public void onReceiveValue(String v) {
                if (settled[0]) return;
                settled[0] = true;
                // A reply containing playing goes through onPagePlaying() to WEBVIEW_PLAYING;
                // anything else, including null, hands over to the native player.
                if (v != null && v.contains("playing")) onPagePlaying();
                else onPageFailedStarting();
            }
        };
        p.query(answer);
        // This timeout is not removed on dismissal; if it fires later, the state is no longer
        // WEBVIEW_STARTING and the handlers return without effect.
        if (handler != null) {
            handler.postDelayed(new Runnable() {
                public void run() { answer.onReceiveValue("none"); }
            }, 800L);
        }
    }

    /**
     * Overloads with and without a String let the page call each method either way, and the
     * argument is ignored.
     */
    static final class Bridge {
        @JavascriptInterface public void playing() { onPagePlaying(); }
        @JavascriptInterface public void playing(String s) { onPagePlaying(); }
        @JavascriptInterface public void done() { finish(); }
        @JavascriptInterface public void done(String s) { finish(); }
        @JavascriptInterface public void error(String s) { onPageFailed(); }
    }

    private static void post(Runnable r) {
        try { new Handler(Looper.getMainLooper()).post(r); } catch (Throwable t) {}
    }

    /**
     * Runs inline on the main thread and posts otherwise, because bridge calls arrive off the main
     * thread and views must be changed on it.
     */
    private static void run(Runnable r) {
        try {
            if (Looper.myLooper() == Looper.getMainLooper()) r.run();
            else post(r);
        } catch (Throwable t) {}
    }

    static void finish() {
        run(new Runnable() { public void run() { dismissNow(); } });
    }

    static void dismissNow() {
        // FINISHED is set first, so any callback racing with teardown sees a terminal state and
        // does nothing.
        synchronized (IntroOverlay.class) { state = FINISHED; }
        dismissWebView();
        // Also stops a native intro that may be playing after a handoff.
        try { IntroNative.dismissNow(); } catch (Throwable t) {}
    }

    static void dismissAll() { dismissNow(); }

    /**
     * These hooks let callers replace the probe, fire the watchdog directly and clear the 30s
     * gate.
     */
    static void probeForTest(PageProbe p) { probe = p; }
    static void watchdogForTest() { handOverIfNotPlaying(); }
    static void resetShowGate() { lastShownAt = 0L; }

    private static synchronized void dismissWebView() {
        try {
            if (handler != null) {
                if (watchdog != null) handler.removeCallbacks(watchdog);
                if (cap != null) handler.removeCallbacks(cap);
            }
        } catch (Throwable ignored) {}
        // Clearing probe as well keeps a late watchdog from querying a destroyed WebView.
        handler = null; watchdog = null; cap = null; probe = null;
        WebView w = page;
        FrameLayout ov = overlay;
        ViewGroup c = host;
        page = null; overlay = null; host = null;
        shownOn = null;
        // The page is stopped and hidden before it is detached, and destroy() runs only after
        // removeView, so the WebView has already left the hierarchy when it is destroyed.
        if (w != null) {
            try { w.stopLoading(); w.setVisibility(View.GONE); } catch (Throwable ignored) {}
        }
        if (c != null && ov != null) {
            try { c.removeView(ov); } catch (Throwable ignored) {}
        }
        if (w != null) {
            try { w.destroy(); } catch (Throwable ignored) {}
        }
    }
}
