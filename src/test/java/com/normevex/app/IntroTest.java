/*
 * Tests the intro overlay that IntroOverlay places over the activity content. The overlay is an
 * asset page in a WebView with a PlutoIntro bridge, replaced by a native SurfaceView player when
 * the page stays silent. Each timing is driven by idling the main looper for a set number of
 * milliseconds. The overlay is dismissed and its show gate reset before every test, so no earlier
 * test decides what a later one sees.
 */
package com.normevex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.os.Looper;
import android.view.*;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.*;
import org.junit.runner.RunWith;
import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.*;
import org.robolectric.annotation.Config;

/** Job 2: the intro overlay and its gates. The app's classes are instrumented so that their
 *  System.currentTimeMillis() follows Robolectric's clock (idleFor). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageShadow.class}, instrumentedPackages = {"com.normevex.app"})
public class IntroTest {
    @Rule public AppRule app = new AppRule();

    @Before public void reset() {
        IntroOverlay.dismissNow();
        IntroOverlay.resetShowGate();
    }

    /** The intro page, the native player's SurfaceView, or null. */
    static View cover(MainActivity a) {
        // The content frame's first child is the app's own view. A second child is the overlay
        // container, and its first child is the cover. With fewer than two children there is no
        // overlay.
        ViewGroup content = a.findViewById(android.R.id.content);
        return content.getChildCount() < 2 ? null : ((ViewGroup) content.getChildAt(1)).getChildAt(0);
    }

    static IntroOverlay.Bridge page(MainActivity a) {
        // Also checks the loaded asset URL, so it fails if the native player or any other page has
        // taken the cover's place. It returns the bridge that the page calls.
        assertTrue("intro page shown", cover(a) instanceof WebView);
        WebView w = (WebView) cover(a);
        assertEquals("file:///android_asset/intro.html", shadowOf(w).getLastLoadedUrl());
        return (IntroOverlay.Bridge) shadowOf(w).getJavascriptInterface("PlutoIntro");
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // Pausing, letting time pass and then resuming is how time away from the app is simulated.
    void away(long ms) {
        app.controller.pause();
        idle(ms);
        app.controller.resume();
    }

    @Test
    public void aSilentPageHandsOverToTheNativePlayerAndTheIntroReturnsAfterTenMinutes() {
        MainActivity a = app.launch();
        page(a);
        // The page is still shown 700 ms after the 2500 ms watchdog. The next 100 ms brings the
        // wait without an answer to 800 ms, and the SurfaceView takes over.
        idle(2500 + 700);  // watchdog fired, the probe not answered yet
        page(a);
        idle(100);  // 800 ms without an answer: native player
        assertTrue(cover(a) instanceof SurfaceView);
        idle(7000);  // the native player ends on its own
        assertNull(cover(a));
        // Ten minutes away brings the intro page back after the player has ended.
        away(10 * 60_000);
        page(a);
    }

    @Test
    public void aHandoffThatFindsTheScreenFinishingEndsTheIntro() {
        MainActivity a = app.launch();
        page(a);
        // The activity is finishing before the handoff, so the handoff ends the intro instead of
        // starting the player.
        a.finish();
        idle(2500 + 800);  // the watchdog, then the silent probe hands over
        assertTrue(IntroOverlay.isFinished());
    }

    @Test
    public void aTapOrDoneEndsItAndOnlyTenMinutesAwayShowItAgain() {
        MainActivity a = app.launch();
        page(a);
        ((View) cover(a).getParent()).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertNull(cover(a));
        // Nine minutes away does not show the intro again; ten minutes does. The page's done()
        // call then ends it.
        away(9 * 60_000);
        assertNull(cover(a));
        away(10 * 60_000);
        page(a).done();
        assertNull(cover(a));
    }

    @Test
    public void aColdStartFromACallNotificationShowsNoIntro() {
        Application ctx = RuntimeEnvironment.getApplication();
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The call push posts a notification whose tap intent then cold-starts the activity. That
        // launch shows no intro.
        Robolectric.buildService(PlutoMessagingService.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("x@gcm.googleapis.com").addData("kind", "call")
                        .addData("call_id", "c1").addData("url", "/call/c1").build());
        Notification call = shadowOf(ctx.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        MainActivity a = app.launch(shadowOf(call.contentIntent).getSavedIntent());
        assertNull(cover(a));
    }

    @Test
    public void showIsGatedFor30sAndPlayingCancelsTheHandoff() {
        MainActivity a = app.launch();
        // After a dismissal, show() at 29 seconds does nothing, and at 30 seconds the page
        // appears.
        IntroOverlay.dismissNow();
        idle(29_000);
        IntroOverlay.show(a);
        assertNull(cover(a));
        idle(1_000);
        IntroOverlay.show(a);
        // playing() cancels the silent-page handoff, so the page is still the cover 4 seconds
        // later. Three more seconds pass the 6.5-second cap, which ends it.
        page(a).playing();
        idle(4_000);
        page(a);
        idle(3_000);  // the 6.5 s cap ends it
        assertNull(cover(a));
    }
}
