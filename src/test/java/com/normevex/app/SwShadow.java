/*
 * Replaces ServiceWorkerController.getInstance under Robolectric with a controller that returns no
 * settings and keeps the client the app registers in a static field.
 */
package com.normevex.app;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The renderer's ServiceWorkerController, which Robolectric lacks: keeps the client it is given. */
@Implements(ServiceWorkerController.class)
public class SwShadow {
    static ServiceWorkerClient client;

    @Implementation
    protected static ServiceWorkerController getInstance() {
        // Each call builds a new controller, but all of them write the same static field.
        return new ServiceWorkerController() {
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
            @Override public void setServiceWorkerClient(ServiceWorkerClient c) { client = c; }
        };
    }
}
