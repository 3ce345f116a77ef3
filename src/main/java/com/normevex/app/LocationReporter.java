/*
 * Sends the device's location to the push backend together with the stored push token, through
 * TokenRegistrar.sendNow. A forced report (location grant, new token, newly seen user) always goes
 * out; any other report is skipped while the last one went out less than ten minutes ago. While
 * the app is in the foreground, location updates are watched and reported the same way.
 */
package com.normevex.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

/**
 * Location reports for the push backend.
 */
final class LocationReporter {

    private static final String TAG = "PlutoLocation";
    private static final String PREFS = "normevex";
    private static final String KEY_LAST = "loc_reported_at";
    /** Unforced reports go out at most once per ten minutes. */
    private static final long MIN_GAP_MS = 10 * 60 * 1000L;

    /** The foreground watcher; null while not watching. */
    private static LocationListener watcher;

    private LocationReporter() {}

    /** Fine or coarse location is granted. */
    static boolean hasPermission(Context c) {
        return c.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || c.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    static void report(Context c) { report(c, false); }

    /** Sends the best last known location; without permission or a location nothing is sent. */
    static void report(Context c, boolean force) {
        if (!hasPermission(c)) return;
        Location best = null;
        try {
            LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) return;
            // The newest fix of any enabled provider (GPS, network, fused) wins.
            for (String provider : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            }
        } catch (SecurityException e) {
            Log.w(TAG, "location refused: " + e);
        }
        if (best != null) send(c, best, force);
    }

    private static void send(Context c, Location loc, boolean force) {
        // Without a token there is nothing to attach the location to.
        if (!TokenRegistrar.hasToken(c)) return;
        SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        if (!force && now - p.getLong(KEY_LAST, 0L) < MIN_GAP_MS) return;
        p.edit().putLong(KEY_LAST, now).apply();
        TokenRegistrar.sendNow(c, loc);
    }

    /** Listens for location updates while the activity is in the foreground. */
    static void startWatching(Activity a) {
        if (watcher != null || !hasPermission(a)) return;
        LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return;
        final Context app = a.getApplicationContext();
        LocationListener l = loc -> send(app, loc, false);
        try {
            for (String provider : lm.getProviders(true)) {
                lm.requestLocationUpdates(provider, 60_000L, 50f, l, Looper.getMainLooper());
            }
            watcher = l;
        } catch (SecurityException | IllegalArgumentException e) {
            Log.w(TAG, "location updates refused: " + e);
            lm.removeUpdates(l);
        }
    }

    static void stopWatching(Activity a) {
        if (watcher == null) return;
        LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) lm.removeUpdates(watcher);
        watcher = null;
    }
}
