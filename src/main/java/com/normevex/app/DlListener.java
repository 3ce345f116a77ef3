/*
 * Hands every WebView download to the system's DownloadManager: the page's cookie and the user
 * agent go with the request, the file name is guessed from the URL, content disposition and mime
 * type, the file lands in Downloads, and the system shows its notification when it completes.
 */
package com.normevex.app;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

/**
 * Downloads that leave the WebView for the system.
 */
final class DlListener implements DownloadListener {

    private static final String TAG = "PlutoDownload";

    private final Context context;

    DlListener(Context context) {
        this.context = context;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                String mimeType, long contentLength) {
        try {
            String name = URLUtil.guessFileName(url, contentDisposition, mimeType);
            DownloadManager.Request r = new DownloadManager.Request(Uri.parse(url));
            r.setMimeType(mimeType);
            // The download runs outside the WebView, so it carries the page's session itself.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null && !cookie.isEmpty()) r.addRequestHeader("Cookie", cookie);
            if (userAgent != null) r.addRequestHeader("User-Agent", userAgent);
            r.setTitle(name);
            r.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            DownloadManager dm =
                    (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm != null) dm.enqueue(r);
            Log.i(TAG, "download handed to the system: " + name);
        } catch (Exception e) {
            Log.w(TAG, "download failed: " + e);
        }
    }
}
