/*
 * Decides when the intro overlay appears for MainActivity, which is recognised by its class name
 * in every lifecycle callback. Creation installs the offline guard and shows the intro unless the
 * activity was opened for a call. Pausing records a timestamp and reopens the per-foreground gate,
 * and a later resume shows the intro again only after a long enough gap. Destruction tears any
 * overlay down. The two fields are read and written only by these callbacks, which depend on
 * arriving in lifecycle order.
 */
package com.normevex.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

/**
 * App-level entry point: watches the MainActivity lifecycle to present the
 * intro overlay.
 *
 * Hooks used: onActivityCreated (install the offline guard and present the
 * intro), onActivityResumed (present again after a long background gap),
 * onActivityPaused (remember when the app left the foreground) and
 * onActivityDestroyed (safety dismiss).
 *
 * Gates:
 *  - per-foreground:  presented at most once per foreground entry; on resume
 *                     only when the app was paused for at least RESUME_GAP_MS.
 *  - re-entrance:     IntroOverlay ignores show() while an overlay is attached
 *                     or when one was shown shortly before.
 *  - call:            if MainActivity was opened for a call, the intro is
 *                     skipped so the call screen is never hidden.
 */
public class IntroApp extends Application implements Application.ActivityLifecycleCallbacks {

    private static final String MAIN_ACTIVITY = "com.normevex.app.MainActivity";
    /**
     * 10 * 60 * 1000 = 600000 ms, ten minutes: paused at t and resumed at t + 9 min shows nothing,
     * while a resume at t + 10 min shows the intro again.
     */
    private static final long RESUME_GAP_MS = 10 * 60 * 1000L;

    private long pausedAt = 0L;
    private boolean introHandledThisForeground = false;

    @Override
    public void onCreate() {
        super.onCreate();
        try { registerActivityLifecycleCallbacks(this); } catch (Throwable ignored) {}
    }

    private static boolean isMainActivity(Activity a) {
        return a != null && MAIN_ACTIVITY.equals(a.getClass().getName());
    }

    @Override public void onActivityCreated(final Activity act, Bundle saved) {
        if (!isMainActivity(act)) return;
        // Set before the call check so the resume that follows creation never shows a second
        // intro, even when the call path skips this one.
        introHandledThisForeground = true;
        try { OfflineGuard.install(act); } catch (Throwable ignored) {}
        if (openedByACall(act)) return;
        try {
            // Posting defers show() until after this callback returns, so it runs once the
            // activity's creation pass has finished.
            act.getWindow().getDecorView().post(new Runnable() {
                public void run() { IntroOverlay.show(act); }
            });
        } catch (Throwable ignored) {}
    }

    /** A MainActivity opened for a call carries pluto_call_id — never cover
     *  the screen with the intro then. */
    private static boolean openedByACall(Activity act) {
        try {
            Intent in = act.getIntent();
            return in != null && in.hasExtra("pluto_call_id");
        } catch (Throwable t) {
            return false;
        }
    }

    @Override public void onActivityResumed(Activity act) {
        if (!isMainActivity(act) || introHandledThisForeground || openedByACall(act)) return;
        long now = System.currentTimeMillis();
        // pausedAt stays 0 until the first pause, so a resume with no earlier pause never counts
        // as a gap.
        if (pausedAt > 0L && (now - pausedAt) >= RESUME_GAP_MS) {
            introHandledThisForeground = true;
            try { IntroOverlay.show(act); } catch (Throwable ignored) {}
        }
    }

    @Override public void onActivityPaused(Activity act) {
        if (!isMainActivity(act)) return;
        pausedAt = System.currentTimeMillis();
        // Reopens the gate so the next resume may show again, still subject to the gap check.
        introHandledThisForeground = false;
    }

    @Override public void onActivityDestroyed(Activity act) {
        if (!isMainActivity(act)) return;
        // Clears the static overlay references so they do not outlive this activity.
        try { IntroOverlay.dismissAll(); } catch (Throwable ignored) {}
    }

    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
}
