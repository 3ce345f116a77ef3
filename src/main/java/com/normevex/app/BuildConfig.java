package com.normevex.app;

/** Build configuration constants. */
public final class BuildConfig {
    public static final String VERSION_NAME = "1.38";
    public static final int VERSION_CODE = 43;
    public static final String SITE_URL = "https://site.example/";
    public static final String APPLICATION_ID = "com.normevex.app";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;

    /** Whether Firebase Cloud Messaging is built in. */
    public static final boolean FCM_ENABLED = true;

    /** In-app updater endpoint (JSON manifest). */
    public static final String UPDATE_ENDPOINT =
            "https://site.example/app-version.json";

    /** Push-token registration endpoint. */
    public static final String TOKEN_ENDPOINT =
            "https://site.example/api/push/register";
}
