/*
 * Installed by IntroApp when MainActivity is created: registers an OfflineSwClient for that
 * activity with the WebView's ServiceWorkerController, so service-worker fetches follow the
 * activity's offline rules (swIntercept) from its creation on.
 */
package com.normevex.app;

import android.app.Activity;
import android.os.Build;
import android.webkit.ServiceWorkerController;

/**
 * Routes the service worker's requests through the activity's offline cache.
 */
final class OfflineGuard {

    private OfflineGuard() {}

    static void install(Activity activity) {
        // Service-worker interception exists from API 24 on.
        if (Build.VERSION.SDK_INT < 24 || !(activity instanceof MainActivity)) return;
        ServiceWorkerController.getInstance()
                .setServiceWorkerClient(new OfflineSwClient((MainActivity) activity));
    }
}
