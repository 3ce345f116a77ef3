package com.normevex.app;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Plays the page: keeps every script the app runs and answers those it has an answer for. */
@Implements(WebView.class)
public class PageShadow extends ShadowWebView {
    /** Every script evaluated, in order, by any WebView. */
    static final List<String> scripts = new ArrayList<>();
    /** A script containing the key gets the value (JSON, as WebView answers), posted. */
    static final Map<String, String> answers = new LinkedHashMap<>();

    static void forget() { scripts.clear(); answers.clear(); }

    static boolean ran(String part) {
        for (String s : scripts) if (s.contains(part)) return true;
        return false;
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
        if (callback == null) return;
        for (Map.Entry<String, String> e : answers.entrySet()) {
            if (script.contains(e.getKey())) {
                String value = e.getValue();
                new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(value));
                return;
            }
        }
    }
}
