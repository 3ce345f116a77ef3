/*
 * Hands every service-worker request to MainActivity.swIntercept and returns its response
 * unchanged; a null response lets WebView fetch the resource over the network as usual.
 */
package com.normevex.app;

import android.webkit.ServiceWorkerClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

/**
 * Routes service-worker fetches through the activity's interception logic.
 */
public class OfflineSwClient extends ServiceWorkerClient {

    private final MainActivity activity;

    public OfflineSwClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
        // No activity: returning null lets the request take its normal path.
        if (activity == null) return null;
        return activity.swIntercept(request);
    }
}
