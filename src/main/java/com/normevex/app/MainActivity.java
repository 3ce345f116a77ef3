package com.normevex.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ServiceWorkerController;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Hosts the web app in a WebView and makes it behave like a native app:
 * in-page history navigation, native file picker / camera capture, native
 * permission prompts (mic / camera / geolocation), browser-tab sign-in,
 * an offline fallback, and downloads that hand off to the system.
 */
public class MainActivity extends Activity {

    /**
     * Must end with '/', because "?app=1" is appended directly and the trailing slash is stripped
     * where paths are joined.
     */
    private static final String START_URL = "https://webapp.example/";

    /** Per-launch reload budget so broken loads eventually surface the
     *  offline page instead of reloading forever. */
    private int reloadsThisRun = 0;
    /**
     * Counts every recovery reload in one activity instance and is reset only by a cleanly
     * finished page.
     */
    private static final int MAX_RELOADS_PER_RUN = 4;

    /* Requests */
    private static final int REQ_NOTIFY = 91;
    private static final int REQ_MEDIA = 92;   // mic + camera capture
    private static final int REQ_GEO = 93;
    private static final int REQ_FILE = 94;    // file chooser
    public static final int REQ_LOCK = LockGate.REQ_DEVICE_CREDENTIAL; // device credential confirm
    private static final int REQ_LOCATION_START = 96; // location + then notifs
    private static final int REQ_CAMERA = 97;  // capture=camera photo flow
    private static final int REQ_CAMERA_PERM = 98; // runtime camera grant

    private static final boolean AUTH_DIAG = false;

    /** localStorage key under which the web app keeps its auth session. */
    private static final String SESSION_KEY = "sb-YOUR_PROJECT_REF-auth-token";
    private static final String APP_AUTH_URI = "normevex://auth";

    private static final String BROKER_AUTH_URI = "lovable://oauth-callback";


    /** Web URL the most recent auth attempt should return to. */
    private String authReturnBase = null;

    /** Hosts (and their subdomains) that stay inside the WebView — anything
     *  else gets handed to the system. */
    private static final String[] INTERNAL_DOMAINS = {
            "webapp.example", "lovable.app", "lovable.cloud",
            "supabase.co", "google.com", "google.co", "googleusercontent.com",
            "gstatic.com", "googleapis.com", "firebaseapp.com", "web.app",
            "withgoogle.com"
    };

    private WebView web;
    private FrameLayout root;      // main container
    private TextView diagView;     // debug line
    private WebView popup;         // the auth/chooser popup window (null = closed)
    private OfflineCache offlineCache;
    private boolean cacheOnline = true;
    private boolean tokenSentInUrl = false; // reload start page once with fcm token
    private boolean unlocked = true;    // false until the gate passes
    private long pausedAt = 0;
    private boolean whatsNewDone = false;
    private TextView bioButton;          // "ادخل بوشك" pill
    private boolean signedInWithFace = false;
    private long lastUpdateCheckAt = 0;

    private String updateApkUrl = null;
    private String updateVersionName;
    private int promptedForCode = 0;
    private boolean updatePromptShown = false;
    private TextView updateBadge;
    private long sentToInstallerAt = 0;
    private VoiceBridge voice;
    private boolean pageDone = false;
    private Runnable loadTimeout;
    private int autoReloads = 0;          // in-session retry budget for transient load failures

    /** Pending file chooser callback from the page. */
    private ValueCallback<Uri[]> filePathCallback;
    private String lastMainUrl = null;     // remembered so offline pages can retry to the right page
    private String emptyCheckedUrl = null;   // last URL verified for an empty (blank) page
    private Uri cameraUri;
    private long filePickAt = 0; // ms when the file chooser was last opened

    /* ---- Native offline cache ---- */
    private boolean loadFailed = false;  // set on main-frame load errors, checked by onPageFinished
    private int assetReloads = 0;        // chunk-health reload guard (separate from error retry budget)
    private boolean purgeSw = false;     // set when a new APK lands -> wipe stale web/SW caches after load


    // Native permission prompts saved while we wait on the system dialog.
    private PermissionRequest pendingMedia;
    private GeolocationPermissions.Callback pendingGeo;
    private String pendingGeoOrigin;

    
    public static final String ACTION_RESCUE_ACCEPT = "com.normevex.app.RESCUE_ACCEPT";
    public static final String ACTION_RESCUE_OPEN = "com.normevex.app.RESCUE_OPEN";
    public static final String ACTION_CALL_DECLINE = "com.normevex.app.CALL_DECLINE";
    public static final String EXTRA_NOTIF_ID = "pluto_notif_id";
    public static final String EXTRA_URL = "pluto_url";
    public static final String EXTRA_CALL_ID = "pluto_call_id";
    /**
     * Set in onCreate, cleared in onDestroy, and used by static entry points to reach the live
     * activity.
     */
    private static MainActivity current = null;
    private String pendingRescueAccept = null;

    private String pendingRescueUrl = null;
    private int rescueStage = 0;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        current = this;
        
        Notifier.ensureChannels(this);

        CookieManager.getInstance().setAcceptCookie(true);

        web = new WebView(this);
        web.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root = new FrameLayout(this);
        root.addView(web);
        setContentView(root);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setGeolocationEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setSupportMultipleWindows(true);        // real popup windows for auth
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setAllowFileAccess(false);
        // Mixed content is blocked: the app is served over https.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Default WebView user agent plus the app markers the page looks for.
        s.setUserAgentString(browserUserAgent());

        // Allow third-party cookies so auth tokens survive inside the WebView.
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptThirdPartyCookies(web, true);

        // Downloads leave the WebView through this listener.
        if (web != null) web.setDownloadListener(new DlListener(this));
        offlineCache = new OfflineCache(this);
        watchConnectivity();


        /* ---------------- Navigation ---------------- */
        web.setWebViewClient(new WebViewClient() {
            // Serve cached pages when there is no network.
            @Override
            @SuppressWarnings("deprecation")
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
                // The same hook serves the service worker client, so both paths follow the same
                // offline rules.
                return swIntercept(req);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // App-scheme return URLs complete auth inside the loaded page.
                if (handleInWebviewAuth(url)) return true;

                if (isAuthUrl(url)) { openAuthTab(url); return true; }
                return openOutside(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Auth return schemes must never become the loaded document.
                if (handleInWebviewAuth(url)) { view.stopLoading(); return; }
                markPageStarted();
                android.util.Log.i("PlutoNav", "start " + logUrl(url));

                // Cleared on every start so an earlier error doesn't block the budget reset in
                // onPageFinished.
                loadFailed = false;
                markNative();
                // Every visit to a settings page may re-ask for notifications; see
                // askForNotifications(true).
                if (url != null && url.contains("/settings")) askForNotifications(true);
                // Only http(s) URLs are kept, so retries never aim at an app-scheme or data URL.
                if (url != null && url.startsWith("http")) lastMainUrl = url;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                flushCookies();
                maybePurgeSwCaches();
                markPageDone();

                android.util.Log.i("PlutoNav", "done " + logUrl(url) + " canGoBack=" + view.canGoBack());
                // Only reset the reload budget on real pages: a failed load also
                // "finishes", so clearing here every time would let a broken
                // page reload forever.
                if (url != null && url.startsWith("http") && !loadFailed) {
                    // All three budgets reset together only on a clean http(s) finish; a load
                    // marked failed keeps its counts.
                    autoReloads = 0; assetReloads = 0; reloadsThisRun = 0;
                }
                markNative();
                checkSignInState();
                // One-time "what's new" once the gate is passed, after the
                // notification health check.
                if (!whatsNewDone && unlocked) {
                    NotifHealth.maybeShow(MainActivity.this,
                            () -> MainActivity.this.showWhatsNewOnce());
                }
                
                runPendingRescueAccept();
                // Runs after the rescue step, and only does anything when no error or recovery
                // reload has happened this run.
                checkPageRendered(url);
                // Snapshot the live page for offline use, only while online.
                if (online()) offlineCache.save(url,
                        CookieManager.getInstance().getCookie(url),
                        view.getSettings().getUserAgentString());
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
                if (req != null && req.isForMainFrame()) {
                    android.util.Log.i("PlutoNav", "main frame failed: "
                            + logUrl(String.valueOf(req.getUrl())));
                    loadFailed = true;
                    // Auto-retry only while the network is up; offline gets the
                    // offline page and recovers through the connectivity watch.
                    if (online() && autoReloads < 1 && reloadsThisRun < MAX_RELOADS_PER_RUN) {
                        autoReloads++;
                        reloadsThisRun++;
                        // After 2.5 s the network is checked again, since it may have dropped
                        // during the delay.
                        view.postDelayed(() -> {
                            if (web != null && online())
                                web.loadUrl(lastMainUrl != null ? lastMainUrl
                                        : startUrlWithToken());
                        }, 2500);
                    } else {
                        showLoadError();
                    }
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest req, WebResourceResponse resp) {
                if (req == null || resp == null) return;
                // Main-frame HTTP errors below 500 go straight to the error page. A main-frame 5xx
                // reaches the code >= 400 branch below and also ends on the error page.
                if (req.isForMainFrame() && resp.getStatusCode() < 500) { showLoadError(); return; }
                String u = req.getUrl() == null ? "" : req.getUrl().toString();
                int code = resp.getStatusCode();
                // A 404 on a hashed JS/CSS asset means a stale release: reload once.
                boolean chunk = u.contains("/assets/") && (u.endsWith(".js") || u.endsWith(".css"));
                // Both the one-shot chunk budget and the shared per-run budget must allow it.
                if (chunk && code == 404 && online() && assetReloads < 1 && reloadsThisRun < MAX_RELOADS_PER_RUN) {
                    assetReloads++; reloadsThisRun++;
                    loadFailed = true;   // keeps onPageFinished from resetting the budget
                    android.util.Log.i("PlutoNav", "missing asset, reloading: " + u);
                    view.postDelayed(() -> { if (web != null) web.loadUrl(lastMainUrl != null ? lastMainUrl : startUrlWithToken()); }, 300);
                } else if (req.isForMainFrame() && code >= 400) {
                    showLoadError();
                }
            }

            // A dead renderer process: relaunch this activity with a fresh view.
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Returning true tells WebView the crash was handled; returning false would let
                // the whole app process be killed.
                try { recreateForRenderCrash(); } catch (Throwable t) {}
                return true;
            }

            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                // The request-based overload delegates to the string one so both callback paths
                // route links the same way.
                return shouldOverrideUrlLoading(view, req.getUrl().toString());
            }
        });

        web.setOverScrollMode(View.OVER_SCROLL_NEVER);

        /* ---------------- Chrome: windows + permissions + file picker ---------------- */
        web.setWebChromeClient(new WebChromeClient() {

            // ---- auth popups ----
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                return openPopup(resultMsg);
            }

            @Override
            public void onCloseWindow(WebView window) {
                if (window == popup) closePopup();
            }

            // ---- camera / mic ----
            // Ask Android only for what isn't granted yet; otherwise grant straight through.
            @Override
            public void onPermissionRequest(final PermissionRequest req) {
                List<String> need = new ArrayList<>();
                for (String r : req.getResources()) {
                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)
                            && !granted(Manifest.permission.RECORD_AUDIO))
                        need.add(Manifest.permission.RECORD_AUDIO);
                    if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)
                            && !granted(Manifest.permission.CAMERA))
                        need.add(Manifest.permission.CAMERA);
                }
                // Resources other than audio and video are never added to need, so they are
                // granted together with the rest.
                if (need.isEmpty()) { req.grant(req.getResources()); return; }
                // Only one media request is held while the system dialog is open.
                pendingMedia = req;
                MainActivity.this.requestPermissions(
                        need.toArray(new String[0]), REQ_MEDIA);
            }

            // ---- location: only ask Android if it isn't already granted ----
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback cb) {
                if (granted(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // Passing retain as false means each new page prompt comes back here.
                    cb.invoke(origin, true, false);
                } else {
                    pendingGeoOrigin = origin; pendingGeo = cb;
                    MainActivity.this.requestPermissions(
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            REQ_GEO);
                }
            }

            // ---- file picker: gallery / take photo / any file ----
            @Override
            public boolean onShowFileChooser(WebView view, final ValueCallback<Uri[]> callback,
                                             FileChooserParams params) {
                filePathCallback = callback;
                filePickAt = System.currentTimeMillis();
                // Explicit camera capture -> go straight to the camera app.

                if (params != null && params.isCaptureEnabled()) {
                    takePhoto();
                    return true;
                }
                android.util.Log.i("PlutoFile", "chooser opened");
                try {
                    Intent i = params.createIntent();
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivityForResult(i, REQ_FILE);
                    return true;
                } catch (Exception e) {
                    filePathCallback = null;
                    filePickAt = System.currentTimeMillis();
                    // Returning false tells WebView no chooser was shown and the callback will not
                    // be answered.
                    return false;
                }
            }
        });

        TokenRegistrar.setListener(token -> runOnUiThread(() -> {
            attachTokenAndReload(token);
            LocationReporter.report(MainActivity.this, true);
        }));
        web.addJavascriptInterface(new LockBridge(), "PlutoNative");
        web.addJavascriptInterface(new AuthBridge(), "PlutoAuth");
        voice = new VoiceBridge(this);
        web.addJavascriptInterface(voice, "PlutoVoice");
        web.addJavascriptInterface(new NativeBridge(), "NormeVexNative");

        // Test hook: this intent extra turns the app lock on.
        if (getIntent() != null && "zq7-pluto-test"
                .equals(getIntent().getStringExtra("pluto_test_lock"))) {
            LockGate.setEnabled(this, true);
        }

        String back = authReturnUri(getIntent());
        String saved = state != null ? state.getString("pluto_last_url") : null;
        // Priority order: auth return first, then a notification target, then the restored URL,
        // then the start page.
        if (back != null) {
            // Landing back via the auth return scheme.
            web.loadUrl(authReturnUrl(back));
        } else if (hasTarget(getIntent())) {
            // A notification tap - go straight to its target.
            web.loadUrl(resolveTarget(getIntent()));
        } else if (saved != null && !saved.isEmpty()) {
            lastMainUrl = saved;
            web.loadUrl(saved);
        } else {
            web.loadUrl(resolveTarget(getIntent()));
        }
        goFullScreen();
        applyLock();
        checkForUpdate();
        TokenRegistrar.ensureRegistered(this);
        Notifier.ensureChannels(this);
        // The notification ask is chained off the location ask instead of being made directly.
        askForLocationOnce();   // location first; chains into the notif ask
        handleRescueIntent(getIntent());
        if (getIntent() != null && getIntent().hasExtra("pluto_test_notify")) {
            Notifier.show(this, "PLUTO LAB", "إشعار تجريبي من التطبيق نفسه",
            "/", getIntent().getBooleanExtra("pluto_test_call", false) ? "call" : "notice",
            getIntent().getStringExtra(EXTRA_CALL_ID), null, null, null);
        }
    }

    /** URL without query or fragment, so tokens never reach the log. */
    private static String logUrl(String url) {
        if (url == null) return null;
        int cut = url.length();
        int q = url.indexOf('?');
        if (q >= 0) cut = q;
        int h = url.indexOf('#');
        if (h >= 0 && h < cut) cut = h;
        return url.substring(0, cut);
    }

    /** Default WebView user agent plus the app markers the web page matches on. */
    private String browserUserAgent() {
        // Runs of whitespace in the default agent are collapsed, then both app markers are
        // appended.
        String ua = WebSettings.getDefaultUserAgent(this).replaceAll("\\s+", " ").trim();
        String v = BuildConfig.VERSION_NAME;
        return ua
                + " PLUTO_LAB_APP/" + v + " NormeVexApp/" + v;
    }

    /** Tells the page it runs inside the native app, and which version. */
    private void markNative() {
        if (web == null) return;
        // VERSION_NAME is placed inside a single-quoted JS string.
        web.evaluateJavascript("(function(){try{"
                + "window.NormeVexApp=window.NormeVexApp||{};"
                + "window.NormeVexApp.isNative=true;"
                + "window.NormeVexApp.version='" + BuildConfig.VERSION_NAME + "';"
                + "}catch(e){}})()", null);
    }

    /** Full-screen immersive so the web app's own page chrome IS the navbar. */
    private void goFullScreen() {
        // Drawing into the display cutout is only possible from API 28 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Dialogs and system UI can bring the bars back, so immersive mode is restored whenever
        // focus returns.
        if (hasFocus) goFullScreen();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        if (web == null) return;
        String u = web.getUrl();
        // Persist the url without its fragment.
        if (u != null && u.startsWith("http")) {
            int h = u.indexOf('#');
            out.putString("pluto_last_url",
                    h > 0 ? u.substring(0, h) : u);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A stale chooser callback is answered before the WebView resumes.
        releaseStaleFileChooser();
        if (web != null) web.onResume();
        goFullScreen();
        // A resume counts as a return only after a real absence; dialogs and
        // the file chooser also pause the activity.
        boolean genuine = pausedAt > 0 && System.currentTimeMillis() - pausedAt > 60_000;
        pausedAt = 0;
        // The app relocks only when the lock is on, it is unlocked and the stored session is no
        // longer alive.
        if (genuine && unlocked && LockGate.isEnabled(this) && !LockGate.sessionAlive(this)) { unlocked = false; lockNow(); }
        checkForUpdate();
        LocationReporter.report(this);
        LocationReporter.startWatching(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocationReporter.stopWatching(this);
        pausedAt = System.currentTimeMillis();
        if (web != null) web.onPause();
    }

    /* ================= Device-credential lock ================= */

    private void applyLock() {
        if (!LockGate.isEnabled(this)) { unlocked = true; return; }
        // Without a device screen lock the setting is switched off for good, not just skipped.
        if (!LockGate.deviceHasLock(this)) {
            // The phone has no screen lock — the app lock is useless.
            LockGate.setEnabled(this, false);
            unlocked = true;
            Toast.makeText(this, "قفل التطبيق اتشال لأن الموبايل مش عليه رقم شاشة", Toast.LENGTH_LONG).show();
            return;
        }
        // A live session opens the app without the prompt.
        if (LockGate.sessionAlive(this)) { unlocked = true; return; }
        unlocked = false;
        lockNow();
    }

    /** In-app update check, throttled to once a minute. */
    private void checkForUpdate() {
        long now = System.currentTimeMillis();
        // onCreate and onResume both call this; the 60 s throttle keeps resumes from checking
        // repeatedly.
        if (now - lastUpdateCheckAt < 60_000L) return;
        lastUpdateCheckAt = now;
        UpdateChecker.check((code, version, apkUrl, notes) -> {
            if (isFinishing()) return;
            updateApkUrl = apkUrl;
            updateVersionName = version;
            // The dialog is shown once per version code; the same code shows only the badge after
            // that.
            if (code != promptedForCode) {
                promptedForCode = code;
                updatePromptShown = true;
                // Within 10 minutes of sending the user to the installer, only the badge is shown.
                // For example, after returning 3 minutes later without installing, no dialog
                // appears.
                if (System.currentTimeMillis() - sentToInstallerAt < 10 * 60_000) {
                    showUpdateBadge();
                } else {
                    showUpdateDialog(version, notes);
                }
            } else {
                // Already told them about THIS version — keep it one tap
                // away, just don't nag again over this same code.
                showUpdateBadge();
            }
        });
    }

    private void showUpdateDialog(String version, String notes) {
        String body = "فيه نسخة أحدث من التطبيق (" + version
                + "). حدّثه عشان تفضل شغال على أحدث حاجة.";
        if (notes != null && !notes.trim().isEmpty()) body += "\n\n" + notes.trim();
        new AlertDialog.Builder(this)
                .setTitle("تحديث PLUTO LAB")
                .setMessage(body)
                .setCancelable(false)
                .setPositiveButton("تحديث الآن", (d, w) -> openUpdate())
                .setNegativeButton("لاحقاً", (d, w) -> showUpdateBadge())
                .show();
    }

    /** The "the app needs an update — tap here" banner. */
    private void showUpdateBadge() {
        // The badge is added once and never duplicated.
        if (root == null || updateBadge != null) return;
        float d = getResources().getDisplayMetrics().density;
        TextView pill = new TextView(this);
        pill.setText("التطبيق محتاج تحديث — دوس هنا");
        pill.setTextSize(14);
        pill.setTextColor(0xFF0B1F12);
        pill.setGravity(Gravity.CENTER);
        int px = (int) (16 * d), py = (int) (10 * d);
        pill.setPadding(px, py, px, py);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF1db954);
        bg.setCornerRadius(40 * d);
        pill.setBackground(bg);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // The badge sits at 122 dp; the face pill uses the same spot and moves up to 176 dp while
        // the badge is visible.
        lp.bottomMargin = (int) (122 * d);
        pill.setLayoutParams(lp);
        pill.setElevation(12 * d);
        pill.setOnClickListener(v -> openUpdate());
        root.addView(pill);
        updateBadge = pill;
    }

    private void openUpdate() {
        if (updateApkUrl == null || updateApkUrl.isEmpty()) return;
        sentToInstallerAt = System.currentTimeMillis();

        String baseApk = updateApkUrl;
        // Values are copied before the thread starts, so the worker doesn't read fields that may
        // change.
        String versionName = updateVersionName == null ? "" : updateVersionName;
        int versionCode = promptedForCode;
        // Prefer the versioned APK when it exists; the check runs off the UI thread.
        new Thread(() -> {
            String apk = baseApk;
            // For example, ".../PLUTO-LAB-latest.apk" with version "1.4" becomes
            // ".../PLUTO-LAB-1.4.apk", but only if a HEAD request returns 200.
            if (!versionName.isEmpty() && baseApk.contains("PLUTO-LAB-latest.apk")) {
                String versioned = baseApk.replace(
                        "PLUTO-LAB-latest.apk", "PLUTO-LAB-" + versionName + ".apk");
                if (remoteExists(versioned)) apk = versioned;
            }
            // The version code and current time are added to the URL to get past caches, giving
            // for example "...apk?v=57&t=<now in ms>".
            String installUrl = apk + (apk.contains("?") ? "&" : "?")
                    + "v=" + versionCode
                    + "&t=" + System.currentTimeMillis();
            // The toast needs the UI thread.
            runOnUiThread(() -> {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(installUrl)));
                } catch (Exception e) {
                    Toast.makeText(this, "مش لاقي حاجة تفتح رابط التحديث", Toast.LENGTH_LONG).show();
                }
            });
        }, "pluto-update-link").start();
    }

    private boolean remoteExists(String url) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            // Only a 200 response counts. With two 4 s timeouts, the browser opens at most about 8
            // s late.
            c.setRequestMethod("HEAD");
            c.setConnectTimeout(4000);
            c.setReadTimeout(4000);
            c.setUseCaches(false);
            return c.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (Exception ignored) { return false; }
        finally { if (c != null) c.disconnect(); }
    }

    private void lockNow() {
        LockGate.prompt(this, () -> { unlocked = true; showWhatsNewOnce(); },
                        () -> { unlocked = true; showWhatsNewOnce(); });
    }

    private void showWhatsNewOnce() {
        if (whatsNewDone) return;
        whatsNewDone = true;
        WhatsNew.maybeShow(this);
    }

    /* ================= One-time optional device lock offer ================= */

    private void offerLockOnce() {
        if (LockGate.wasAsked(this)) return;
        if (!LockGate.canOffer(this)) return;   // no lock on the phone = nothing to offer
        LockGate.markAsked(this);
        new AlertDialog.Builder(this)
                .setTitle("قفل التطبيق")
                .setMessage("تحب تسألك عن وشك لما تعمل خروج وتدخل تاني؟ طول ما انت مسجل دخول التطبيق بيفتح على طول، ولو الوش مش شغال هيفتحك برقم الشاشة.")
                .setPositiveButton("فعّلها", (d, w) -> {
                    LockGate.setEnabled(this, true);
                    Toast.makeText(this, "القفل اتفعّل - هيتطلب تأكيد الوش بعد ما تعمل خروج", Toast.LENGTH_LONG).show();
                })
                .setNegativeButton("مش دلوقتي", null)
                .show();
    }

    /* ================= In-page auth popup ================= */

    /** Opens a window the page asked for as a WebView over the content. */
    private boolean openPopup(Message resultMsg) {
        // Returning false tells WebView that no window was created.
        if (!(resultMsg.obj instanceof WebView.WebViewTransport)) return false;
        // Only one popup exists at a time, so any earlier one is destroyed first.
        closePopup();
        WebView child = new WebView(this);
        child.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        WebSettings cs = child.getSettings();
        cs.setJavaScriptEnabled(true);
        cs.setDomStorageEnabled(true);
        cs.setJavaScriptCanOpenWindowsAutomatically(true);
        cs.setSupportMultipleWindows(true);
        cs.setUserAgentString(browserUserAgent());
        // Third-party cookie acceptance is set per WebView, so the popup needs its own call.
        CookieManager.getInstance().setAcceptThirdPartyCookies(child, true);
        child.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (handleInWebviewAuth(url)) return true;
                if (isAuthUrl(url)) { openAuthTab(url); return true; }
                return openOutside(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                android.util.Log.i("PlutoNav", "popup done " + logUrl(url));
            }

            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                return shouldOverrideUrlLoading(view, req.getUrl().toString());
            }
        });
        child.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                closePopup();
            }
        });
        popup = child;
        ViewGroup content = findViewById(android.R.id.content);
        if (content != null) content.addView(child);
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(child);
        resultMsg.sendToTarget();
        return true;
    }

    private void closePopup() {
        if (popup == null) return;
        ViewGroup parent = (ViewGroup) popup.getParent();
        if (parent != null) parent.removeView(popup);
        popup.destroy();
        popup = null;
        // Closing the popup can reveal the system bars, so immersive mode is set again.
        goFullScreen();
    }

    /**
     * Google sign-in and OAuth authorize/callback pages, which are opened in
     * a browser tab instead of the WebView.
     */
    private static boolean isAuthUrl(String url) {
        if (url == null) return false;
        Uri eu = Uri.parse(url);
        String h = eu.getHost() == null ? "" : eu.getHost().toLowerCase(Locale.US);
        String p = eu.getPath() == null ? "" : eu.getPath().toLowerCase(Locale.US);
        // Google sign-in hosts, the broker host, and the authorize, callback and initiate paths on
        // any host all count as auth URLs.
        return h.equals("accounts.google.com") || h.endsWith(".accounts.google.com")
                // Any other provider launched through Lovable/Supabase Auth.
                || h.equals("oauth.lovable.app")
                || p.contains("/auth/v1/authorize") || p.contains("/auth/v1/callback")
                || p.contains("/~oauth/initiate") || p.contains("/~oauth/callback");
    }

    private void openAuthTab(String url) {
        url = authTabUrl(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // The session extra, even with a null value, asks a supporting browser to open a Custom
        // Tab instead of a full browser window.
        intent.putExtra("android.support.customtabs.extra.SESSION", (Bundle) null);
        intent.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", true);
        // Try Chrome first.
        intent.setPackage("com.android.chrome");
        // Starting fails when Chrome isn't installed, and the next fallback is then tried.
        try { startActivity(intent); return; } catch (Exception e) {}
        // No Chrome: let the system pick a browser, and as a last resort
        // load the URL in the WebView.
        intent.setPackage(null);
        try { startActivity(intent); } catch (Exception e) {
            // As a last resort the auth page loads inside the WebView itself.
            if (web != null) web.loadUrl(url);
        }
    }

    /** Points the OAuth redirect parameter at the app's return scheme and
     *  remembers the original internal web return URL. */
    private String authTabUrl(String url) {
        if (url == null) return null;
        // Only authorize and initiate requests are rewritten; any other URL, including the
        // callback pages isAuthUrl also matches, is returned unchanged.
        Uri eu = Uri.parse(url);
        String path = eu.getPath() == null ? "" : eu.getPath().toLowerCase(Locale.US);
        boolean initiate = path.contains("/~oauth/initiate");
        boolean authorize = path.contains("/auth/v1/authorize");
        if (!initiate && !authorize) return url;

        // The initiate flow carries its return in redirect_uri and comes back on the broker
        // scheme. The authorize flow uses redirect_to and the app scheme. Both schemes are
        // accepted by authReturnUri.
        String appReturn = initiate ? BROKER_AUTH_URI : APP_AUTH_URI;
        String key = initiate ? "redirect_uri" : "redirect_to";

        // The query is rebuilt in the original order. Every value of the redirect key is replaced
        // by the app scheme, and every other parameter is copied unchanged, including repeated
        // ones.
        Uri.Builder rebuilt = eu.buildUpon().clearQuery();
        boolean replaced = false;
        for (String name : eu.getQueryParameterNames()) {
            for (String value : eu.getQueryParameters(name)) {
                if (name.equalsIgnoreCase(key)) {
                    // Only an http(s) return URL on an internal host is remembered, so the later
                    // landing page always stays on the internal domains.
                    if (value.startsWith("http")
                            && isInternalHost(Uri.parse(value).getHost())) {
                        authReturnBase = value;
                        // Also written to preferences because the browser tab may return to a new
                        // activity instance that no longer has the field set.
                        rememberAuthReturn(value);
                    }
                    rebuilt.appendQueryParameter(name, appReturn);
                    replaced = true;
                } else {
                    rebuilt.appendQueryParameter(name, value);
                }
            }
        }
        // With no redirect key present, one is added so the provider still returns to the app.
        if (!replaced) rebuilt.appendQueryParameter(key, appReturn);
        return rebuilt.build().toString();
    }

    private void rememberAuthReturn(String value) {
        try {
            getSharedPreferences("pluto_auth", MODE_PRIVATE).edit()
                    .putString("return_base", value).apply();
        } catch (Exception ignored) {}
    }

    private String authReturnBase() {
        String base = authReturnBase;
        if (base == null || base.isEmpty()) {
            try { base = getSharedPreferences("pluto_auth", MODE_PRIVATE)
                    .getString("return_base", null); } catch (Exception ignored) {}
        }
        // START_URL is the fallback when neither memory nor preferences have a return base.
        if (base == null || base.isEmpty()) base = START_URL;
        int cut = base.length();
        int q = base.indexOf('?');
        if (q >= 0 && q < cut) cut = q;
        int h = base.indexOf('#');
        if (h >= 0 && h < cut) cut = h;
        base = base.substring(0, cut);
        while (base.endsWith("/"))
            base = base.substring(0, base.length() - 1);

        return base;
    }

    private String authReturnUri(Intent intent) {
        if (intent == null || intent.getData() == null) return null;
        Uri data = intent.getData();
        String scheme = data.getScheme() == null ? "" : data.getScheme().toLowerCase(Locale.US);
        // Only the two app schemes can be auth returns; any other data URI gives null here.
        if (!scheme.equals("normevex") && !scheme.equals("lovable")) return null;
        String fragment = data.getFragment();
        String query = data.getEncodedQuery();
        // A return counts only if it carries an access token or a code, in either the fragment or
        // the query. Returns without either give null and are ignored.
        if ((fragment != null && fragment.contains("access_token="))
                || (query != null && query.contains("access_token="))
                || (query != null && query.contains("code="))
                || (fragment != null && fragment.contains("code=")))
            return data.toString();
        return null;
    }

    /** Hands the auth return to the live page, or navigates to it if the
     *  page doesn't take it. */
    private void finishAuthInPage(String deep) {
        final String finalUrl = authReturnUrl(deep);
        if (finalUrl == null) return;
        // The return ends a sign-in a popup may have started, so the landing page shows.
        closePopup();
        showDiag("return: " + deep + "\nland: " + finalUrl);
        // The live page gets the raw return URI first. JSONObject.quote turns it into a valid JS
        // string literal.
        String js = "(function(){try{if(typeof window.plutoAuthReturn==='function')"
                + "{window.plutoAuthReturn(" + JSONObject.quote(deep) + ");return 'page';}"
                + "}catch(e){}return 'none';})()";
        web.evaluateJavascript(js, result -> {
            showDiag("return: " + deep + "\nland: " + finalUrl + "\njs: " + result);
            // The callback gets a JSON-encoded value, so a handled return arrives as "\"page\"". A
            // null or any other value makes the WebView load the landing URL instead.
            if (result == null || !result.contains("page"))
                web.loadUrl(finalUrl);
        });
    }

    /** Page URL on the app host carrying whatever the return URI has:
     *  tokens go in the fragment, an auth code in the query. */
    private String authReturnUrl(String deep) {
        if (deep == null) return null;
        Uri u = Uri.parse(deep);
        String fragment = u.getFragment();
        String query = u.getEncodedQuery();
        String base = authReturnBase();
        if (fragment != null && fragment.contains("access_token="))
            return base + "#" + fragment;
        if (query != null && query.contains("access_token="))
            return base + "#" + query;
        if (query != null && query.contains("code="))
            return base + "?" + query;
        if (fragment != null && fragment.contains("code="))
            return base + "?" + fragment;
        return null;
    }

    /* ================= Rescue-call routing ================= */

    /** A rescue notification carries the call id and its route; the accept
     *  is finished by the page once a session exists. */
    private void handleRescueIntent(Intent intent) {
        if (intent == null || intent.getAction() == null) return;
        String action = intent.getAction();
        try {
            if (ACTION_RESCUE_ACCEPT.equals(action)) {
                String callId = intent.getStringExtra(EXTRA_CALL_ID);
                // An accept without a call id is dropped and leaves any earlier pending accept as
                // it was.
                if (callId == null || callId.isEmpty()) return;
                pendingRescueAccept = callId;
                // absoluteUrl keeps the target on the internal hosts and falls back to START_URL
                // otherwise.
                pendingRescueUrl = absoluteUrl(intent.getStringExtra(EXTRA_URL));
                // Stage 1 means a session and the call page are still needed. Stage 2 means the
                // page's accept hook is next. Stage 0 means nothing is pending.
                rescueStage = 1;
                android.util.Log.i("PlutoNav", "rescue accept requested for " + callId);
            } else if (ACTION_RESCUE_OPEN.equals(action)) {
                pendingRescueAccept = null;
                rescueStage = 0;
                android.util.Log.i("PlutoNav", "rescue open requested");
            } else if (ACTION_CALL_DECLINE.equals(action)) {
                // A declined call's ongoing notification is removed.
                NotificationManagerCompat.from(this).cancel(intent.getIntExtra(EXTRA_NOTIF_ID, -1));
                android.util.Log.i("PlutoNav", "call declined " + intent.getStringExtra(EXTRA_CALL_ID));
            }
        } catch (Exception e) {
            android.util.Log.w("PlutoNav", "rescue intent failed: " + e);
        }
    }

    private String absoluteUrl(String url) {
        if (url == null || url.isEmpty()) return START_URL;
        if (url.startsWith("http://") || url.startsWith("https://"))
            return isInternalHost(Uri.parse(url).getHost()) ? url : START_URL;
        return START_URL.replaceAll("/$", "") + (url.startsWith("/") ? url : ("/" + url));
    }

    /** Drives a pending rescue accept: sign-in page without a session, then
     *  the call page, then the page's accept hook. */
    private void runPendingRescueAccept() {
        // This runs after every finished page, so each stage advances on the next load it
        // triggers.
        if (web == null || pendingRescueAccept == null || rescueStage == 0) return;
        // The session is looked up under SESSION_KEY and under SESSION_KEY + ".0". It counts only
        // if the stored JSON parses and has a refresh_token.
        web.evaluateJavascript("(function(){try{var v=(localStorage.getItem('" + SESSION_KEY + "')||localStorage.getItem('" + SESSION_KEY + ".0'));if(!v)return 'none';var o=JSON.parse(v);if(o&&o.refresh_token)return 'session';return 'none';}catch(e){return 'none'}})()", result -> {
            if (web == null) return;
            if (result == null || !result.contains("session")) {
                // Not signed in yet: go to settings and wait for a session.
                rescueStage = 1;
                String here = web.getUrl();
                if (here == null || !here.contains("/settings"))
                    web.loadUrl(START_URL.replaceAll("/$", "") + "/settings");
                return;
            }
            if (rescueStage == 1) {
                String target = pendingRescueUrl != null ? pendingRescueUrl : START_URL;
                String here = web.getUrl();
                rescueStage = 2;
                // Already on the call page: stage is now 2, so the recursive call re-checks the
                // session and then goes straight to the hook.
                if (here != null && here.startsWith(target)) {
                    // Already on the call page: run the accept step now.
                    runPendingRescueAccept();
                } else {
                    web.loadUrl(target);
                }
                return;
            }
            String callId = pendingRescueAccept;
            String js = "(function(){try{if(typeof window.plutoRescueAccept==='function')"
                    + "{window.plutoRescueAccept(" + JSONObject.quote(callId) + ");return 'ok'}"
                    + "}catch(e){}return 'none'})()";
            web.evaluateJavascript(js, receipt -> {
                android.util.Log.i("PlutoNav", "rescue accept hook -> " + receipt);
                // Anything but "ok" leaves the accept pending, and it is tried again on the next
                // page finish.
                if (receipt != null && receipt.contains("ok")) {
                    pendingRescueAccept = null;
                    rescueStage = 0;
                }
            });
        });
    }

    /* ================= Link routing ================= */

    private boolean openOutside(String url) {
        if (url == null) return false;
        Uri u = Uri.parse(url);
        String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.US);
        boolean isHttp = scheme.equals("http") || scheme.equals("https");
        // Internal http(s) hosts return false, so the WebView loads them itself.
        if (isHttp && isInternalHost(u.getHost())) return false;       // stay inside
        if (!isHttp && !scheme.equals("tel") && !scheme.equals("mailto")
                && !scheme.equals("sms") && !scheme.equals("whatsapp")
                && !scheme.equals("intent") && !scheme.equals("geo")
                && !scheme.equals("market")) {
            // A scheme that isn't listed stays with the WebView.
            return false; // unknown scheme — left to the WebView
        }
        // An intent: URL is an Intent written as a URI.
        try { startActivity(scheme.equals("intent") ? Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                : new Intent(Intent.ACTION_VIEW, u)); } catch (Exception ignored) {}
        // True even when no app takes the intent, so the WebView never tries these URLs itself.
        return true; // external link -> handed to the system
    }

    /** A host is "internal" if it is, or is a subdomain of, one of INTERNAL_DOMAINS. */
    private static boolean isInternalHost(String host) {
        if (host == null) return false;
        host = host.toLowerCase(Locale.US);
        for (String d : INTERNAL_DOMAINS) {
            // The dot prefix means "a.webapp.example" matches but "notwebapp.example" does not.
            if (host.equals(d) || host.endsWith("." + d)) return true;
        }
        return false;
    }

    /* ================= Native capture ================= */

    private void takePhoto() {
        // Without the camera grant, the flow resumes from onRequestPermissionsResult under
        // REQ_CAMERA_PERM.
        if (!granted(Manifest.permission.CAMERA)) {
            requestPermissions(
                    new String[]{Manifest.permission.CAMERA}, REQ_CAMERA_PERM);
            return;
        }
        try {
            File dir = new File(getCacheDir(), "camera");
            if (!dir.exists() && !dir.mkdirs()) throw new IOException("no camera dir");
            File f = new File(dir, "photo-" + System.currentTimeMillis() + ".jpg");
            cameraUri = FileProvider.getUriForFile(
                    this, getPackageName() + ".files", f);
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            i.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // cameraUri stays set until the REQ_CAMERA result arrives.
            startActivityForResult(i, REQ_CAMERA);
        } catch (Exception e) {
            android.util.Log.w("PlutoNav", "camera failed: " + e);
            // On failure the page still gets an answer, so its file input is released.
            finishChooser(null);
        }
    }

    private void finishChooser(Uri result) {
        if (filePathCallback != null) {
            // WebView needs exactly one answer per chooser; null means cancelled, and the page can
            // open the chooser again afterwards.
            filePathCallback.onReceiveValue(result == null ? null : new Uri[]{result});
            filePathCallback = null;
        }
        cameraUri = null;
        goFullScreen();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        if (request == REQ_LOCK) {
            LockGate.onCredentialResult(result == RESULT_OK);
            return;
        }
        if (request == REQ_CAMERA) {
            // The camera returns no data. Success is judged by the result code alone, and the
            // photo is the file behind cameraUri.
            finishChooser(result == RESULT_OK ? cameraUri : null);
            return;
        }
        if (request == REQ_FILE) {
            ValueCallback<Uri[]> cb = filePathCallback;
            Uri[] out = null;
            int src = 0; // 1 = parseResult, 2 = fallback(Intent-data)
            // parseResult is tried first. Only on RESULT_OK with nothing parsed are the clip
            // items, then the single data URI, used.
            Uri[] parsed = WebChromeClient.FileChooserParams.parseResult(result, data);
            if (parsed != null && parsed.length > 0) {
                out = parsed; src = 1;
            }
            if (out == null && result == RESULT_OK && data != null) {
                ClipData clip = data.getClipData();
                if (clip != null && clip.getItemCount() > 0) {
                    out = new Uri[clip.getItemCount()];
                    for (int i = 0; i < out.length; i++) out[i] = clip.getItemAt(i).getUri();
                    src = 2;
                } else if (data.getData() != null) {
                    out = new Uri[]{data.getData()}; src = 2;
                }
            }
            // If the callback was already answered, the result is only logged.
            if (cb != null) {
                cb.onReceiveValue(out);
                filePathCallback = null;
            }
            logFilePick(result, out, src);
            goFullScreen();
            return;
        }
        super.onActivityResult(request, result, data);
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] perms, int[] results) {
        super.onRequestPermissionsResult(request, perms, results);
        goFullScreen();

        if (request == REQ_NOTIFY) {
            // Both arrays are empty when the dialog is cancelled, so the loop is bounded by both.
            for (int i = 0; i < perms.length && i < results.length; i++) {
                if (results[i] != PackageManager.PERMISSION_GRANTED
                        && Manifest.permission.POST_NOTIFICATIONS.equals(perms[i])) {
                    Toast.makeText(this, "الإشعارات مقفولة - فعّلها من إعدادات التطبيق", Toast.LENGTH_LONG).show();
                }
            }
        } else if (request == REQ_MEDIA && pendingMedia != null) {
            // Empty results mean the request was interrupted, and that counts as a denial.
            boolean ok = results.length > 0;
            for (int r : results) ok = ok && r == PackageManager.PERMISSION_GRANTED;
            if (ok) pendingMedia.grant(pendingMedia.getResources());
            else pendingMedia.deny();
            pendingMedia = null;
        } else if (request == REQ_LOCATION_START) {
            // Notifications are asked only after the location dialog closes, so two system dialogs
            // never overlap.
            askForNotificationsOnce();   // one dialog at a time, in order
            LocationReporter.report(this, true);
        } else if (request == REQ_CAMERA_PERM) {
            // Empty results mean the request was interrupted, and that counts as a denial.
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                takePhoto();
            } else {
                Toast.makeText(this, "محتاجين صلاحية الكاميرا عشان تصوّر — فعّلها من إعدادات التطبيق", Toast.LENGTH_LONG).show();
                finishChooser(null);
            }
        } else if (request == REQ_GEO && pendingGeo != null) {
            boolean ok = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
            // Passing retain as false means WebView doesn't remember the answer, so the next
            // geolocation request prompts again.
            pendingGeo.invoke(pendingGeoOrigin, ok, false);
            pendingGeo = null; pendingGeoOrigin = null;
            if (ok) LocationReporter.report(this, true);
        }
    }

    /* ===== Ask for notifications once per install ===== */

    private void askForNotificationsOnce() { askForNotifications(false); }

    /**
     * Ask once per install — or, when {@code fromSettings} is true, also ask
     * again after having been denied, but only if Android will still show
     * the dialog; otherwise say that notifications are off.
     */
    private void askForNotifications(boolean fromSettings) {
        // Notifications need a runtime grant only from API 33 on; below that nothing is asked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (granted(Manifest.permission.POST_NOTIFICATIONS)) return;
        SharedPreferences p = getSharedPreferences("normevex", MODE_PRIVATE);
        boolean asked = p.getBoolean("notif_asked", false);
        // After the first ask, a new request is made only from settings and only when Android
        // would still show the dialog, i.e. after one denial but before "don't ask again".
        // Otherwise the toast is shown.
        if (asked && !(fromSettings && shouldShowRequestPermissionRationale(
                Manifest.permission.POST_NOTIFICATIONS))) {
            if (fromSettings) Toast.makeText(this, "الإشعارات مقفولة - فعّلها من إعدادات التطبيق", Toast.LENGTH_LONG).show();
            return;
        }
        // Marked as asked before the request, so a crash or rotation mid-dialog doesn't lead to a
        // second automatic prompt.
        p.edit().putBoolean("notif_asked", true).apply();
        requestPermissions(
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIFY);
    }

    /**
     * Location is asked first, notifications second: one dialog at a time,
     * with the follow-up chained off the first result.
     */
    private void askForLocationOnce() {
        // Location is asked only once per install. When that request goes out, notifications wait
        // for its result; otherwise they are asked straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !LocationReporter.hasPermission(this)) {
            SharedPreferences p = getSharedPreferences("normevex", MODE_PRIVATE);
            if (!p.getBoolean("loc_asked", false)) {
                p.edit().putBoolean("loc_asked", true).apply();
                requestPermissions(
                        new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION},
                        REQ_LOCATION_START);
                return;
            }
        }
        askForNotificationsOnce();
    }

    private boolean granted(String perm) {
        // Below API 23 permissions are granted at install time.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || checkSelfPermission(perm)
                == PackageManager.PERMISSION_GRANTED;
    }

    /* ================= Rider: hold VOLUME_UP to talk ================= */

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && RiderService.isOn(this)) {
            RiderService.toggleTalk(); // half-duplex toggle (see RiderService)
            return true; // swallow — never reaches Android's media volume
        }
        return super.onKeyLongPress(keyCode, event);
    }

    /* Links may arrive while this activity is already alive. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent replaces the stored one, so later getIntent calls see it.
        setIntent(intent);
        if (web == null) return;
        // An auth return is handled first, and nothing else from the same intent is processed.
        String deep = authReturnUri(intent);
        if (deep != null) {
            finishAuthInPage(deep);
            return;
        }
        handleRescueIntent(intent);
        // Without an explicit target the current page stays loaded.
        if (!hasTarget(intent)) return;
        web.loadUrl(resolveTarget(intent));
    }

    private boolean hasTarget(Intent intent) {
        if (intent == null) return false;
        String direct = intent.getStringExtra(EXTRA_URL);
        if (direct != null && !direct.isEmpty()) return true;
        Uri data = intent.getData();
        if (data == null) return false;
        String text = data.toString();
        // An app-scheme data URI is not a target; only a non-empty extra or an http(s) URI counts.
        return text.startsWith("http://") || text.startsWith("https://");
    }

    private String resolveTarget(Intent intent) {
        String target = intent == null ? null : intent.getStringExtra(EXTRA_URL);
        if (target == null && intent != null && intent.getData() != null) {
            target = intent.getData().toString();
        }
        if (target == null || target.isEmpty())
            return startUrlWithToken();
        if (target.startsWith("http://") || target.startsWith("https://"))
            return isInternalHost(Uri.parse(target).getHost()) ? target : START_URL;
        if (target.startsWith("/")) {
            return START_URL.replaceAll("/$", "") + target;
        }
        // Anything else, such as a bare path without a leading slash, falls back to START_URL
        // without the token.
        return START_URL;
    }

    /** Start URL, carrying the push token when one is known. */
    private String startUrlWithToken() {
        String token = TokenRegistrar.lastToken(this);
        if (token != null && !token.isEmpty()) {
            // Set whenever the token goes out in a URL, so a later token arrival doesn't reload
            // the page again.
            tokenSentInUrl = true;
            // The query must keep starting with "?app=1", because attachTokenAndReload recognises
            // the start page by that prefix.
            return START_URL + "?app=1&v=38&fcm=" + Uri.encode(token);
        }
        return START_URL + "?app=1&v=38";
    }

    /** Reloads the start page once with a push token that arrived after it loaded. */
    private void attachTokenAndReload(String token) {
        // The reload happens at most once per activity instance, and never for an empty token.
        if (web == null || token == null || token.isEmpty() || tokenSentInUrl) return;
        String here = web.getUrl();
        // Only the start page (or a WebView with no URL yet) is reloaded. A user who has already
        // moved on keeps their page.
        if (here != null && !here.startsWith(START_URL + "?app=1")) return;
        tokenSentInUrl = true;
        android.util.Log.i("PlutoNav", "reloading start page with fcm token");
        web.loadUrl(START_URL + "?app=1&v=38&fcm=" + Uri.encode(token));
    }
    private void checkSignInState() {
        if (web == null) return;
        captureUserId();
        web.evaluateJavascript(
                "(function(){try{var v=(localStorage.getItem('" + SESSION_KEY + "')"
                + "||localStorage.getItem('" + SESSION_KEY + ".0'));"
                + "if(!v)return 'none';var o=JSON.parse(v);"
                + "if(o&&o.refresh_token)return 'session:'+o.refresh_token;"
                + "return 'none';}catch(e){return 'none'}})()",
                result -> {
                    if (result == null) result = "";
                    // evaluateJavascript returns JSON, so a string arrives wrapped in quotes. For
                    // example "\"session:abc\"" becomes session:abc.
                    if (result.length() >= 2 && result.startsWith("\"")
                            && result.endsWith("\""))
                        result = result.substring(1, result.length() - 1);
                    if (result.startsWith("session:")) {
                        hideBioButton();
                        LockGate.setSessionAlive(this, true);
                        // The offset 8 is the length of "session:", which leaves only the refresh
                        // token.
                        onSignedIn(result.substring(8));
                    } else {
                        LockGate.setSessionAlive(this, false);
                        LockGate.clearBioAsked(this);
                        clearUserId();
                        // Signed out — offer the face sign-in button.
                        showBioButtonIfReady();
                    }
                });
    }

    /** Reads the signed-in user's id from the page's session and stores it
     *  for the native reporters. */
    private void captureUserId() {
        if (web == null) return;
        web.evaluateJavascript(
                "(function(){try{var v=(localStorage.getItem('" + SESSION_KEY + "')"
                + "||localStorage.getItem('" + SESSION_KEY + ".0'));"
                + "if(!v)return '';var o=JSON.parse(v);"
                + "return (o&&o.user&&o.user.id)?String(o.user.id):'';}catch(e){return ''}})()",
                result -> {
                    if (result == null) result = "";
                    if (result.length() >= 2 && result.startsWith("\"")
                            && result.endsWith("\""))
                        result = result.substring(1, result.length() - 1);
                    // Only an id of 8 to 64 letters, digits or hyphens is stored. The empty result
                    // and a JSON null (which arrives as "null") are both rejected.
                    if (!result.matches("[A-Za-z0-9-]{8,64}")) return;
                    SharedPreferences p = getSharedPreferences("normevex", MODE_PRIVATE);
                    // An unchanged id returns early, so the forced location report fires only for
                    // a newly seen user.
                    if (result.equals(p.getString("user_id", null))) return;
                    p.edit().putString("user_id", result).apply();
                    // New user id -> report location right away.
                    LocationReporter.report(this, true);
                });
    }

    /** Sign-out drops the stored user id. */
    private void clearUserId() {
        SharedPreferences p = getSharedPreferences("normevex", MODE_PRIVATE);
        if (p.getString("user_id", null) != null)
            p.edit().remove("user_id").apply();
    }

    private void onSignedIn(String refreshToken) {
        if (refreshToken == null || refreshToken.isEmpty()) return;
        LockGate.setSessionAlive(this, true);
        if (!BiometricLogin.available(this)) return;
        if (BiometricLogin.isOn(this)) {
            // Signed in with the face: the stored token is already current.
            if (signedInWithFace) { signedInWithFace = false; return; }
            // Enabled but signed in another way — quietly re-save for next time.
            BiometricLogin.enable(this, refreshToken, new BiometricLogin.Result() {
                @Override public void onToken(String t) {}
                @Override public void onFail(boolean showMessage) {}
            });
            return;
        }
        // Not enabled yet: offer it once per sign-in.
        if (LockGate.wasBioAsked(this)) return;
        LockGate.markBioAsked(this);
        new AlertDialog.Builder(this)
                .setTitle("تأكيد بالوش")
                .setMessage("أكّد بوشك عشان تدخل بيه المرة الجاية من غير ما تكتب الباسورد. لو الوش مش شغال هترجع للإيميل عادي.")
                .setPositiveButton("فعّله", (d, w) ->
                        BiometricLogin.enable(this, refreshToken, new BiometricLogin.Result() {
                            @Override
                            public void onToken(String t) {
                                // Turning on face sign-in also turns on the app lock.
                                LockGate.setEnabled(MainActivity.this, true);
                                Toast.makeText(MainActivity.this, "تأكيد الوش اتفعّل", Toast.LENGTH_SHORT).show();
                            }
                            @Override
                            public void onFail(boolean showMessage) {
                                Toast.makeText(MainActivity.this, "مش قادر أفعّل تأكيد الوش على الجهاز ده", Toast.LENGTH_LONG).show();
                            }
                        }))
                .setNegativeButton("مش دلوقتي", (d, w) ->
                        Toast.makeText(this, "هنسألك تاني لما تدخل تاني", Toast.LENGTH_SHORT).show())
                .show();
    }

    /** Shows the floating face sign-in pill when biometric login is on;
     *  hides it otherwise. */
    private void showBioButtonIfReady() {
        if (!BiometricLogin.isOn(this)) { hideBioButton(); return; }
        if (bioButton == null) {
            bioButton = new TextView(this);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0xFF1DB954);
            bg.setCornerRadius(48 * getResources().getDisplayMetrics().density);
            bioButton.setBackground(bg);
            bioButton.setText("ادخل بوشك");
            bioButton.setTextColor(0xFF0B1F12);
            bioButton.setTextSize(15);
            bioButton.setGravity(Gravity.CENTER);
            int px = (int) (20 * getResources().getDisplayMetrics().density);
            int py = (int) (12 * getResources().getDisplayMetrics().density);
            bioButton.setPadding(px, py, px, py);
            bioButton.setOnClickListener(v -> doBiometricSignIn());
            // Long press offers to turn face sign-in off.
            bioButton.setOnLongClickListener(v -> {
                new AlertDialog.Builder(this)
                        .setTitle("الدخول بالوش")
                        .setMessage("تقفله؟ هيمسح التوكن المشفّر والمفتاح، وهترجع تسجل دخول بالإيميل عادي.")
                        .setPositiveButton("اقفله", (d, w) -> { BiometricLogin.disable(this); hideBioButton(); })
                        .setNegativeButton("سيبها", null).show();
                return true;
            });
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            lp.bottomMargin = (int) (122 * getResources().getDisplayMetrics().density);
            root.addView(bioButton, lp);
        }
        // Lift the pill above the update badge when that is showing.
        if (bioButton.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            float d = getResources().getDisplayMetrics().density;
            boolean liftForUpdate = updateBadge != null
                    && updateBadge.getVisibility() == View.VISIBLE;
            FrameLayout.LayoutParams lp =
                    (FrameLayout.LayoutParams) bioButton.getLayoutParams();
            lp.bottomMargin = (int) ((liftForUpdate ? 176 : 122) * d);
            bioButton.setLayoutParams(lp);
        }
        bioButton.setVisibility(View.VISIBLE);
    }

    private void hideBioButton() {
        if (bioButton != null) bioButton.setVisibility(View.GONE);
    }

    /** Biometric → decrypt the stored token → seed it → reload into the app. */
    private void doBiometricSignIn() {
        BiometricLogin.unlock(this, new BiometricLogin.Result() {
            @Override
            public void onToken(String rt) {
                // Read once by onSignedIn to skip re-saving the token that was just decrypted.
                signedInWithFace = true;
                // Seed the refresh token in the session shape, then reload.
                // The token is quoted so special characters stay inside the string.
                String inject = "localStorage.setItem(" +
                        "'" + SESSION_KEY + "'," +
                        "JSON.stringify({access_token:'',refresh_token:" + JSONObject.quote(rt) +
                        ",token_type:'bearer',expires_in:0,expires_at:0}));";
                hideBioButton();
                // The value is written into the current page's origin storage before navigating,
                // so it reaches the start page only when both share an origin.
                web.evaluateJavascript(inject, null);
                web.loadUrl(startUrlWithToken());
            }

            @Override
            public void onFail(boolean showMessage) {
                hideBioButton();
                if (showMessage) {
                    Toast.makeText(MainActivity.this,
                            "تأكيد الوش اتفصل. سجل دخول بالإيميل وفعّله تاني من الإعدادات.",
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Once per loaded main-frame URL without a load error, checks after 2.5s
     * whether the page shows almost no text, and if so reloads once.
     */
    private void checkPageRendered(String url) {
        if (web == null || url == null || !url.startsWith("http")) return;
        // One budget covers all recovery paths: after any reload or error this run, the blank-page
        // check is skipped.
        if (loadFailed || reloadsThisRun > 0) return;   // one budget for all recovery paths
        // Each URL is judged once, so a page that stays blank reloads at most once.
        if (url.equals(emptyCheckedUrl)) return;        // one verdict per loaded page
        emptyCheckedUrl = url;
        web.postDelayed(() -> {
            if (web == null || isFinishing()) return;
            // Judge by rendered text: under 20 visible characters = blank.
            web.evaluateJavascript(
                    "(function(){try{var b=document.body;if(!b)return 0;"
                    + "return (b.innerText||'').trim().length}catch(e){return -1}})()",
                    resultJson -> {
                        int visible;
                        // The result is a JSON number such as "12". Anything that won't parse
                        // skips the check.
                        try { visible = Integer.parseInt(resultJson == null ? "" : resultJson.replace("\"", "").trim()); }
                        catch (Exception ex) { return; }
                        // A value of -1 means the script threw, and 20 or more visible characters
                        // means the page has content. Only 0 to 19 triggers a reload.
                        if (visible < 0 || visible >= 20) return;
                        android.util.Log.i("PlutoNav", "page rendered empty (" + visible + "), reloading once");
                        reloadOnce(lastMainUrl != null ? lastMainUrl : startUrlWithToken());
                    });
        }, 2500);
    }

    /** The recovery-reload helper: spends the shared per-run budget. */
    private void reloadOnce(String url) {
        if (web == null || url == null) return;
        // Silently does nothing once MAX_RELOADS_PER_RUN reloads have been used.
        if (reloadsThisRun >= MAX_RELOADS_PER_RUN) return;
        reloadsThisRun++;
        web.loadUrl(url);
    }

    /* ================= Native offline cache ================= */

    /** Device connectivity right now (NET_CAPABILITY_INTERNET). */
    private boolean online() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // With no ConnectivityManager, the device is assumed online.
        if (cm == null) return true; // optimistic: let the network fail on its own
        Network net = cm.getActiveNetwork();
        // With no active network, the device counts as offline.
        if (net == null) return false;
        NetworkCapabilities nc = cm.getNetworkCapabilities(net);
        return nc != null && nc.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * Request interceptor: while offline, GET requests are served from
     * {@link OfflineCache}; an uncached main-frame page gets a small
     * offline notice. Online everything goes to the network.
     */
    private WebResourceResponse offlineServing(WebResourceRequest req) {
        try {
            // Only GET requests with http(s) URLs are considered; everything else returns null and
            // goes to the network as usual.
            if (req == null || !"GET".equalsIgnoreCase(req.getMethod())) return null;
            String url = req.getUrl() == null ? "" : req.getUrl().toString();
            if (!url.startsWith("http")) return null;
            // When online, the page is always fetched live and the cache is never used.
            if (online()) return null; // always live when we can
            OfflineCache.Entry e = offlineCache.get(url);
            if (e != null)
                return new WebResourceResponse(e.type, "utf-8", new ByteArrayInputStream(e.body));
            if (req.isForMainFrame()) // html fallback only for navigations, not every asset request
                return new WebResourceResponse("text/html", "utf-8", new ByteArrayInputStream((
                        "<!DOCTYPE html><html lang='ar' dir='rtl'><head><meta name='viewport' "
                      + "content='width=device-width,initial-scale=1'><style>"
                      + "body{background:#0e1113;color:#e8efe9;font-family:sans-serif;"
                      + "display:flex;align-items:center;justify-content:center;height:100vh;"
                      + "margin:0;text-align:center}div{padding:24px}b{color:#1DB954}"
                      + "a{display:inline-block;margin-top:18px;background:#1DB954;color:#0b1f12;"
                      + "padding:12px 22px;border-radius:999px;text-decoration:none;font-weight:700}"
                      + "</style></head><body><div><b>مفيش نت دلوقتي</b><br><br>"
                      + "الصفحة دي متفتحتش قبل كده عشان تتعرض أوفلاين.<br>"
                      + "<a href='#' onclick='location.reload()'>حاول تاني</a></div></body></html>")
                        .getBytes(StandardCharsets.UTF_8)));
        } catch (Exception ignored) { /* never break the request -- just don't serve offline cache */
        }
        // Null lets the WebView handle the request normally.
        return null;
    }

    /**
     * Watches connectivity: switches the WebView cache mode, tells the page,
     * and recovers a failed load when the network comes back.
     */
    private void watchConnectivity() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm == null) return;

        // Must run after the WebView exists, since syncCacheVersion does nothing when web is null.
        boolean started = online();
        syncCacheVersion();
        applyCacheMode(started);

        netCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network n) {
                runOnUiThread(() -> {
                    // Read before applyCacheMode sets cacheOnline to true; it is only true when
                    // the app had seen itself as offline.
                    boolean cameBack = !cacheOnline;
                    applyCacheMode(true);
                    notifyPage("net.change", "{\"online\":true}");
                    String cur = web == null ? null : web.getUrl();
                    // A null or non-http current URL is treated as an error page.
                    boolean onErrorPage = cur == null || !cur.startsWith("http");
                    // Back online after an error: reload once, within the budget.
                    if (cameBack && (onErrorPage || loadFailed))
                        reloadOnce(lastMainUrl != null ? lastMainUrl : startUrlWithToken());
                    // Retry token registration now that the network is back.
                    if (TokenRegistrar.needsRetry(MainActivity.this))
                        TokenRegistrar.ensureRegistered(MainActivity.this);
                });
            }

            @Override
            public void onLost(Network n) {
                runOnUiThread(() -> {
                    // Losing one network doesn't mean being offline, because another network may
                    // still be active.
                    boolean isOnline = online();
                    applyCacheMode(isOnline);
                    notifyPage("net.change", isOnline ? "{\"online\":true}" : "{\"online\":false}");
                });
            }
        };
        try {
            cm.registerDefaultNetworkCallback(netCallback);
        } catch (Exception ignored) {
        }
    }

    private ConnectivityManager.NetworkCallback netCallback;

    private void applyCacheMode(boolean isOnline) {
        // The service worker client is set again on every mode change, each time as a new
        // instance.
        registerServiceWorkerClient();
        cacheOnline = isOnline;
        if (web == null) return;
        // Offline, the WebView serves its HTTP cache even when stale, and only goes to the network
        // for misses.
        web.getSettings().setCacheMode(isOnline
                ? WebSettings.LOAD_DEFAULT
                : WebSettings.LOAD_CACHE_ELSE_NETWORK);
    }

    /** Instance bridge kept for older bridge calls; they may come from other threads. */
    void dispatchNativeEvent(String type, String detail) {
        runOnUiThread(() -> notifyPage(type, detail));
    }

    /**
     * Tell the web page something happened in native code, through its
     * {@code window.PlutoNativeEvent} entry point.
     */
    static void dispatchToPage(String type, String detail) {
        // The field is read once, so the null check and the call use the same instance.
        final MainActivity a = current;
        if (a == null) return;   // no live activity -- nothing to dispatch to
        // Bridge and service callers may be on other threads, so the script is posted to the UI
        // thread.
        a.runOnUiThread(() -> a.notifyPage(type, detail));
    }

    private void notifyPage(String type, String detail) {
        if (web == null) return;
        String js = "if(window.PlutoNativeEvent){window.PlutoNativeEvent("
                + "'" + type + "','" + detail.replace("\\", "\\\\").replace("'", "\\'") + "');}";
        web.evaluateJavascript(js, null);
    }

    /* ================= JavaScript bridges ================= */

    /** General native facts exposed to the page. */
    public static class NativeBridge {
        @JavascriptInterface
        public boolean isNative() { return true; }
        @JavascriptInterface
        public String version() { return "1.33.3"; }

        /**
         * Notification health as JSON: permission state, background
         * (battery-optimization) allowance, token registration, and whether
         * a channel is muted.
         */
        @JavascriptInterface
        public String notificationHealth() {
            try {
                // The bridge reads the static activity; "{}" is returned when there is none or
                // when anything fails.
                MainActivity a = current;
                if (a == null) return "{}";
                JSONObject o = new JSONObject();
                o.put("notifications", NotifHealth.notificationsOn(a) ? "on" : "off");
                o.put("background", NotifHealth.backgroundAllowed(a) ? "allowed" : "blocked");
                o.put("token", TokenRegistrar.hasToken(a) ? "registered" : "missing");
                o.put("muted", NotifHealth.mutedChannel(a) == null ? "no" : "yes");
                return o.toString();
            } catch (Exception e) { return "{}"; }
        }
    }

    private class LockBridge {
        @JavascriptInterface
        public void setLock(boolean on) {
            // JavaScript interface calls arrive on a background thread, so the toast and the
            // setting change are posted to the UI thread.
            runOnUiThread(() -> {
                LockGate.setEnabled(MainActivity.this, on);
                Toast.makeText(MainActivity.this, on
                        ? "قفل التطبيق اتفعّل - هيطلب تأكيد الوش بعد الخروج"
                        : "قفل التطبيق اتشال", Toast.LENGTH_SHORT).show();
            });
        }

        @JavascriptInterface
        public boolean isLockEnabled() { return LockGate.isEnabled(MainActivity.this); }

        @JavascriptInterface
        public boolean canUseLock() { return LockGate.canOffer(MainActivity.this); }
    }

    /** Lets the page open an auth or internal URL in the browser tab. */
    private class AuthBridge {
        @JavascriptInterface public boolean available() { return true; }
        @JavascriptInterface public void open(String url) {
            if (url == null) return;
            Uri u = Uri.parse(url);
            String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.US);
            // Only http(s) URLs are accepted from the page.
            if (!scheme.equals("https") && !scheme.equals("http")) return;
            // Only auth pages or internal hosts may be opened this way.
            if (!isAuthUrl(url) && !isInternalHost(u.getHost())) return;
            runOnUiThread(() -> openAuthTab(url));
        }
    }

    /* ================= Keys / lifecycle ================= */

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && RiderService.isOn(this)) {
            // Android tracks only a down that is consumed, and tracking lets onKeyLongPress fire.
            event.startTracking();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (popup != null) { closePopup(); return true; } // leaving a popup goes BACK, not exits
            if (web != null) {
                android.util.Log.i("PlutoNav", "back pressed canGoBack=" + web.canGoBack());
                if (web.canGoBack()) { web.goBack(); return true; }
            }
            moveTaskToBack(true); // return to the launcher instead of dying
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // A tracked VOLUME_UP that was not held still raises the media volume on its way up.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && event.isTracking()
                && (event.getFlags() & KeyEvent.FLAG_CANCELED_LONG_PRESS) == 0) {
            ((AudioManager) getSystemService(AUDIO_SERVICE)).adjustStreamVolume(
                    AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // The token listener and the static reference are cleared so later tokens and bridge
        // calls don't reach a destroyed activity, unless a newer activity (a restart) has already
        // set its own.
        if (current == this) { TokenRegistrar.setListener(null); current = null; }
        if (netCallback != null) {
            try {
                ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE))
                        .unregisterNetworkCallback(netCallback);
            } catch (Exception ignored) {}
        }
        closePopup();
        if (voice != null) voice.shutdown();
        if (web != null) {
            // The WebView is detached before it is destroyed. Nulling the field makes the many web
            // == null checks drop late callbacks.
            ViewGroup p = (ViewGroup) web.getParent();
            if (p != null) p.removeView(web);
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }

    /** Arm the 25s loading watchdog (shows the load error if the page never finishes). */
    private void armLoadTimeout() {
        try { if (web == null) return;
            cancelLoadTimeout();
            // Each page start cancels any earlier watchdog before arming a new 25 s one.
            web.postDelayed(loadTimeout = new LoadTimeout(this), 25_000L); }
        catch (Throwable t) {}
    }

    private void cancelLoadTimeout() {
        try { if (web == null || loadTimeout == null) return;
            web.removeCallbacks(loadTimeout); loadTimeout = null; }
        catch (Throwable t) {}
    }

    private void logFilePick(int result, Uri[] out, int src) {
        try {
            android.util.Log.i("PlutoFile", "picker rc=" + result
                    + " uris=" + (out == null ? -1 : out.length)
                    + " src=" + src
                    + " pending=" + (filePathCallback != null ? 1 : 0));
        } catch (Throwable t) {}
    }

    private String offlinePageHtml() {
        try {
            InputStream is = getAssets().open("offline.html");
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[4096]; int n;
            while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
            is.close();
            return new String(bo.toByteArray(), StandardCharsets.UTF_8);
        } catch (Throwable t) {
            return "<!DOCTYPE html><html lang=\"ar\" dir=\"rtl\"><body"
                    + " style=\"background:#0a0f0a;color:#eaf7ea;font-family:sans-serif;"
                    + "text-align:center;padding:40px\"><h2>محتاج نت</h2>"
                    + "<p>الصفحة دي محتاجة نت عشان تتحدّث.</p></body></html>";
        }
    }

    void registerServiceWorkerClient() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return;
        try {
            ServiceWorkerController.getInstance()
                .setServiceWorkerClient(new OfflineSwClient(this));
        } catch (Throwable t) {}
    }

    private void releaseStaleFileChooser() {
        ValueCallback<Uri[]> pending = filePathCallback;
        // A chooser whose camera is still open is answered by the REQ_CAMERA result.
        if (pending == null || cameraUri != null) return;
        long age = System.currentTimeMillis() - filePickAt;
        // Only a callback opened within the last 8 s is answered with null here. For example,
        // opened 3 s ago and still pending on resume, it is released. Older ones are kept.
        if (age > 8_000L) return;
        pending.onReceiveValue(null);
        filePathCallback = null;
        android.util.Log.i("PlutoFile", "stale chooser callback released on resume");
    }

    private void showDiag(String s) {
        // Diagnostics are disabled.
    }

    /**
     * Shows the cached snapshot of the last page when online, otherwise the
     * offline.html asset, with lastMainUrl as the base URL.
     */
    private void showLoadError() {
        if (web == null) return;
        String retryBase = lastMainUrl;

        // When online, the last snapshot of the failed page is shown if there is one. Otherwise
        // offline.html is shown.
        if (retryBase != null && online()) {
            try {
                OfflineCache.Entry cached = offlineCache.get(retryBase);
                if (cached != null) {
                    String html = new String(cached.body, StandardCharsets.UTF_8);
                    // lastMainUrl serves as both base and history URL, so relative links and a
                    // reload resolve against the failed page.
                    web.loadDataWithBaseURL(retryBase, html, "text/html", "utf-8", retryBase);
                    return;
                }
            } catch (Exception ignored) {}
        }
        // A null retryBase gives the page an about:blank base.
        web.loadDataWithBaseURL(retryBase, offlinePageHtml(),
                "text/html", "utf-8", retryBase);
    }

    /** Clears the WebView caches once after an app update. */
    private void syncCacheVersion() {
        try { if (web == null) return;
            SharedPreferences sp = getSharedPreferences("normevex", MODE_PRIVATE);
            // The default -1 means a first install also counts as an update and gets wiped.
            int seen = sp.getInt("native_cache_v", -1);
            int cur = BuildConfig.VERSION_CODE;
            if (seen == cur) return;
            // New APK -> wipe WebView caches; service workers are purged after the next load.
            web.clearCache(true); web.clearFormData();
            // Service workers can only be unregistered from page JavaScript, so this is left to
            // maybePurgeSwCaches on the next finished load.
            purgeSw = true;
            sp.edit().putInt("native_cache_v", cur).apply(); }
        catch (Throwable t) {}
    }

    /** Writes cookies to persistent storage. */
    public void flushCookies() {
        try { CookieManager.getInstance().flush(); } catch (Throwable t) {}
    }

    /** Return redirects stay inside the already-loaded app page. */
    public boolean handleInWebviewAuth(String url) {
        try { if (url == null) return false;
            // Any URL with an app-scheme prefix is consumed here, whether or not it carries
            // tokens.
            if (url.startsWith("normevex://") || url.startsWith("lovable://")) {
                finishAuthInPage(url); return true; }
            return false; }
        catch (Throwable t) { return false; }
    }

    /** Load-timeout markers (paired with LoadTimeout). */
    public void markPageDone() { pageDone = true; cancelLoadTimeout(); }
    public void markPageStarted() { pageDone = false; armLoadTimeout(); }

    /** After a fresh APK, unregister service workers and clear page caches once. */
    public void maybePurgeSwCaches() {
        // The flag is cleared before the work, so the purge runs at most once even if the script
        // fails.
        try { if (!purgeSw) return; purgeSw = false;
            if (web == null) return;
            String js = "(function(){try{"
                    + "if(navigator.serviceWorker&&navigator.serviceWorker.getRegistrations){"
                    + "navigator.serviceWorker.getRegistrations().then(function(rs){rs.forEach(function(r){r.unregister();});});}"
                    + "if(window.caches&&caches.keys){caches.keys().then(function(ks){ks.forEach(function(k){caches.delete(k);});});}"
                    + "}catch(e){}})()";
            web.evaluateJavascript(js, null); }
        catch (Throwable t) {}
    }

    /** 25s watchdog target -- acts only when the page never finished loading. */
    public void onLoadTimeout() {
        // A page that finished in time cancels nothing here; the error page shows only for loads
        // that never finish.
        if (pageDone) return;
        showLoadError();
    }

    /** Restarts the activity in a fresh task after a renderer crash. */
    public void recreateForRenderCrash() {
        try { Intent it = new Intent(this, MainActivity.class);
            // A fresh task replaces the current one, so the crashed WebView isn't reused.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(it); finish(); }
        catch (Throwable t) {}
    }

    /** Request hook shared by the WebView and the service worker client. */
    public WebResourceResponse swIntercept(WebResourceRequest req) {
        return offlineServing(req);
    }
}
