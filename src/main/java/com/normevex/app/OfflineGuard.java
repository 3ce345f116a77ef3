/*
 * Installed by IntroApp when MainActivity is created: registers an OfflineSwClient for that
 * activity with the WebView's ServiceWorkerController, so service-worker fetches follow the
 * activity's offline rules (swIntercept) from its creation on.
 */
package com.normevex.app;

import android.app.Activity;

/**
 * Routes the service worker's requests through the activity's offline cache.
 */
final class OfflineGuard {

    private OfflineGuard() {}

    static void install(Activity activity) {
        // The activity's own registration, which it repeats on every connectivity change.
        if (activity instanceof MainActivity) ((MainActivity) activity).registerServiceWorkerClient();
    }
}
