/*
 * Tests LocationReporter. It sends a GPS fix, together with the stored push token, to the backend
 * that AppRule records as registration bodies. Setup stops any watcher left by an earlier test,
 * stores a sent token, and enables GPS with a known last fix. Sends run off the main thread, so
 * checks wait with AppRule.await, or sleep and idle. The ten-minute throttle is passed by moving
 * the stored report time back.
 */
package com.normevex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.*;
import android.location.*;
import android.os.Looper;

import java.util.List;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;

/** Job 20: location reports to the push backend. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageShadow.class})
public class LocationTest {
    @Rule public AppRule app = new AppRule();
    final Context ctx = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = ctx.getSharedPreferences("normevex", Context.MODE_PRIVATE);
    final LocationManager lm = ctx.getSystemService(LocationManager.class);
    List<String> regs;

    @Before public void setUp() {
        // Fetched once. The awaits below depend on this list growing as sends arrive.
        regs = app.backend.registrations();
        // stopWatching takes an activity, so a throwaway one is built to clear the watcher.
        LocationReporter.stopWatching(Robolectric.buildActivity(Activity.class).get()); // static watcher
        prefs.edit().putString("fcm_token", "tok").putBoolean("fcm_token_sent", true).apply();
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(30.05));
    }

    static Location fix(double lat) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        // An accuracy of 12.6 is reported rounded as "acc":13, and the fix time appears unchanged
        // as loc_ts.
        l.setLatitude(lat); l.setLongitude(31.25); l.setAccuracy(12.6f); l.setTime(1_700_000_000_000L);
        return l;
    }

    void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Ten minutes pass for the throttle (app code reads the JVM's clock, not Robolectric's). */
    void later() {
        // Moves the stored last-report time back by 660 000 ms, which is eleven minutes and more
        // than the ten-minute throttle.
        prefs.edit().putLong("loc_reported_at", prefs.getLong("loc_reported_at", 0) - 660_000L).apply();
    }

    /** Lets a started send reach the backend. */
    static void settle() throws InterruptedException {
        // Nothing signals that no send happened, so a fixed pause lets any started send land
        // before the count is checked.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void foregroundReportsAndWatchesTheLocation() throws Exception {
        grant();
        app.launch();
        // With permission granted, launching sends the last known fix once.
        AppRule.await(() -> regs.size() == 1);
        assertTrue(regs.get(0), regs.get(0).matches("\\{\"token\":\"tok\".*,\"lat\":30.05,\"lon\":31.25,\"acc\":13,\"loc_ts\":1700000000000}"));
        later();
        // Past the throttle, a new fix arriving while in the foreground is sent.
        shadowOf(lm).simulateLocation(fix(30.1));
        AppRule.await(() -> regs.size() == 2);
        assertTrue(regs.get(1).contains("\"lat\":30.1,"));
        // Once paused, a new fix is not sent even past the throttle, so the count stays at 2.
        app.controller.pause();
        later();
        shadowOf(lm).simulateLocation(fix(30.2));
        settle();
        assertEquals(2, regs.size());
    }

    @Test
    public void reportNeedsPermissionAndIsThrottledUnlessForced() throws Exception {
        // Without fine location permission, even a forced report sends nothing.
        LocationReporter.report(ctx, true);
        settle();
        assertTrue(regs.isEmpty());
        grant();
        LocationReporter.report(ctx, true);
        AppRule.await(() -> regs.size() == 1);
        // An unforced report within ten minutes is skipped, while a forced one is sent. After
        // later(), an unforced report is sent too. The final settle shows exactly three sends.
        LocationReporter.report(ctx, false); // within ten minutes: skipped
        LocationReporter.report(ctx, true);
        AppRule.await(() -> regs.size() >= 2);
        later();
        LocationReporter.report(ctx, false);
        AppRule.await(() -> regs.size() >= 3);
        settle();
        assertEquals(3, regs.size());
    }
}
