/*
 * Checks on a background thread whether a JSON version manifest on the server lists a higher
 * versionCode than the constant built into this class, and reports a newer one on the main thread.
 * check fetches the manifest and returns quietly on a non-200 reply, a parse error or a network
 * failure. Otherwise it resolves the download URL and posts onNewer with the remote code, name,
 * URL and notes.
 */
package com.normevex.app;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * يُقارن رقم إصدار هذا الـ APK بما هو منشور في app-version.json
 * ويُبلّغ الواجهةَ عبر callback متى ظهر إصدار أحدث.
 */
final class UpdateChecker {
    private static final String TAG = "PlutoUpdate";
    private static final String MANIFEST_URL =
        "https://push-backend.example/app-version.json";
    private static final String APK_BASE =
        "https://push-backend.example/";
    // رقم إصدار هذا الـ APK
    private static final int VERSION_CODE = 38;

    interface Callback {
        /** يتمّ استدعاؤه على الخيط الرئيسي عند توفّر إصدار أحدث. */
        void onNewer(int versionCode, String newName, String apkUrl, String notes);
    }

    private UpdateChecker() {}

    static void check(Callback cb) {
        new Thread(() -> {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(MANIFEST_URL).openConnection();
                c.setConnectTimeout(8000);
                c.setReadTimeout(8000);
                // The cache is disabled and a no-cache header is sent so a freshly published
                // manifest is read rather than a stored copy.
                c.setUseCaches(false);
                c.setRequestProperty("Cache-Control", "no-cache");
                c.setRequestProperty("Accept", "application/json");
                int code = c.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    Log.i(TAG, "version check http " + code);
                    return;
                }
                StringBuilder sb = new StringBuilder();
                try (BufferedReader r = new BufferedReader(
                        new InputStreamReader(c.getInputStream(), "UTF-8"))) {
                    String ln;
                    while ((ln = r.readLine()) != null) sb.append(ln);
                }
                JSONObject j = new JSONObject(sb.toString());
                // A missing or non-numeric versionCode reads as 0, which is never newer.
                int remote = j.optInt("versionCode", 0);
                if (remote <= VERSION_CODE) {
                    Log.i(TAG, "up to date, published=" + remote + " mine=" + VERSION_CODE);
                    return;
                }
                String name = j.optString("versionName", String.valueOf(remote));
                String apk = j.optString("apk", "");
                // With no apk field, a root-relative file name is built from versionName, which
                // itself falls back to the numeric code.
                if (apk.isEmpty()) apk = "/PLUTO-LAB-" + name + ".apk";
                // A value starting with "/" is joined to the base with its trailing slash removed,
                // avoiding a double slash; any other value is used as the full URL.
                String url = apk.startsWith("/")
                    ? APK_BASE.replaceAll("/$", "") + apk
                    : apk;
                String notes = j.optString("notes", "");
                Log.i(TAG, "newer version " + name + " (" + remote + ") at " + url);
                // Posting through a main-looper Handler keeps the promise in Callback that onNewer
                // runs on the main thread.
                new Handler(Looper.getMainLooper())
                    .post(() -> cb.onNewer(remote, name, url, notes));
            } catch (Exception e) {
                // بصمت: لا نُزعج المستخدم برسائل خطأ لو لم يتوفّر إنترنت.
                Log.i(TAG, "version check skipped: " + e);
            } finally {
                if (c != null) c.disconnect();
            }
        }).start();
    }
}
