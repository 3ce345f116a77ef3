/*
 * Robolectric tests run MainActivity through AppRule to check three things: the face sign-in
 * offer, the pill that signs in with a biometric prompt, and the app lock gate. Before each test a
 * fake keystore is installed and emptied, and the device is reported as secure. Helpers fake the
 * page reporting a session through PageShadow's canned script answers, confirm dialogs by their
 * title, and pause and resume the activity around a stretch of main-looper time.
 * ShadowBiometricPrompt supplies each biometric outcome. The looper is then idled so that the
 * app's posted callbacks run before the assertions.
 */
package com.normevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.normevex.stubs.FakeAndroidKeyStore;

import java.lang.reflect.Method;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 7 (face sign-in) and 8 (app lock). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageShadow.class})
public class FaceLockTest {
    @Rule public AppRule app = new AppRule();
    final Context c = RuntimeEnvironment.getApplication();

    // The keystore is cleared so that a key left by an earlier test cannot make
    // BiometricLogin.isOn true. The keyguard must report a secure device because the last test
    // shows that an insecure device switches the lock off at launch.
    @Before public void device() {
        FakeAndroidKeyStore.install();
        FakeAndroidKeyStore.clear();
        shadowOf(c.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
    }

    // Runs every task already queued on the main looper without moving the clock. Dialogs and
    // prompt results that the app posts only take effect after this.
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    // The key is the script text that PageShadow matches. The answer stands for what the page's
    // script returns: a JSON string holding "session:" plus the refresh token, or "none" when
    // signed out. Calling onPageFinished directly makes the app run that script as it would after
    // a real load.
    void pageFinished(WebView web, String session) {
        PageShadow.answers.put("'session:'+o.refresh_token", session);
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://webapp.example/");
        idle();
    }

    /** Says yes to the shown dialog with this title. */
    static void yes(String title) {
        // Confirms every matching dialog in ShadowDialog's shown list, not only the latest one.
        // When no title matches, only the idle runs.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog ad && title.contentEquals(shadowOf(ad).getTitle()))
                ad.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    // The activity is paused before the clock moves and resumed after it, so the app sees a real
    // absence between onPause and onResume.
    void away(int seconds) {
        app.controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        app.controller.resume();
    }

    // Looks for a TextView sibling of the WebView whose text equals the pill's label exactly.
    // Returns null when there is none, so a caller that uses the result fails at that point.
    static TextView pill(MainActivity a) {
        ViewGroup root = (ViewGroup) AppRule.web(a).getParent();
        for (int i = 0; i < root.getChildCount(); i++)
            if (root.getChildAt(i) instanceof TextView t && "ادخل بوشك".contentEquals(t.getText())) return t;
        return null;
    }

    @Test
    public void offeredAfterSignInThenThePillSignsInWithTheFace() {
        MainActivity a = app.launch();
        WebView web = AppRule.web(a);
        pageFinished(web, "\"session:rt1\"");
        // Confirming the offer that a reported session brings up turns on both face sign-in and
        // the lock.
        yes("تأكيد بالوش");
        assertTrue(BiometricLogin.isOn(c));
        assertTrue(LockGate.isEnabled(c));

        // A signed-out answer is what makes the pill appear.
        pageFinished(web, "\"none\"");
        TextView pill = pill(a);
        assertTrue(pill.isShown());
        // Moving to another page first shows that a successful face check reloads the start URL
        // instead of staying where the page was.
        web.loadUrl("https://webapp.example/settings");
        pill.performClick();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        // The refresh token stored when the offer was accepted, "rt1", is written into the page's
        // auth storage with an empty access token.
        assertTrue(PageShadow.ran("setItem('sb-YOUR_PROJECT_REF-auth-token',JSON.stringify({access_token:'',refresh_token:\"rt1\""));
        assertEquals("https://webapp.example/?app=1&v=38", shadowOf(web).getLastLoadedUrl());
        assertFalse(pill.isShown());
    }

    @Test
    public void aDeclinedOfferWaitsForTheNextSignIn() {
        WebView web = AppRule.web(app.launch());
        pageFinished(web, "\"session:rt1\"");
        // The same session reported twice still gives a single offer.
        pageFinished(web, "\"session:rt1\"");
        assertEquals(1, offers().size());
        offers().get(0).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // After a decline, the same session seen again brings no new offer. Only a sign-out
        // followed by a new session, rt2, offers again, which brings the count to two.
        pageFinished(web, "\"session:rt1\"");
        assertEquals(1, offers().size());
        pageFinished(web, "\"none\"");  // signed out, then in again
        pageFinished(web, "\"session:rt2\"");
        assertEquals(2, offers().size());
    }

    // Collects every shown alert that carries the offer's title. Declined offers stay in the
    // count.
    static List<AlertDialog> offers() {
        List<AlertDialog> out = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog ad && "تأكيد بالوش".contentEquals(shadowOf(ad).getTitle())) out.add(ad);
        return out;
    }

    @Test
    public void longPressTurnsItOffAndALostKeyOrAFailedFaceFails() throws Exception {
        MainActivity a = app.launch();
        List<String> got = new ArrayList<>();
        // Records tokens and failures in the order they arrive, so the final list shows which call
        // produced which outcome.
        BiometricLogin.Result r = new BiometricLogin.Result() {
            @Override public void onToken(String t) { got.add(t); }
            @Override public void onFail(boolean show) { got.add("fail " + show); }
        };
        // The final list shows that each enable call hands its own token to the Result without any
        // prompt being answered.
        BiometricLogin.enable(a, "rt2", r);
        pageFinished(AppRule.web(a), "\"none\"");
        // A long press on the pill asks to turn face sign-in off. Confirming clears both the flag
        // and the keystore alias.
        pill(a).performLongClick();
        yes("الدخول بالوش");
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        assertFalse(BiometricLogin.isOn(c) || ks.containsAlias("pluto_bio_key"));

        BiometricLogin.enable(a, "rt3", r);
        BiometricLogin.unlock(a, r);
        // Error 7 (lockout) reports "fail false" and leaves face sign-in on.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "lockout");
        idle();
        assertTrue(BiometricLogin.isOn(c));
        // With the keystore emptied, even a successful face check cannot recover the token. It
        // reports "fail true" and turns face sign-in off.
        FakeAndroidKeyStore.clear();
        BiometricLogin.unlock(a, r);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertEquals(List.of("rt2", "rt3", "fail false", "fail true"), got);
        assertFalse(BiometricLogin.isOn(c));
    }

    @Test
    public void lockGatesTheStartUntilTheFaceIsConfirmed() {
        // With the lock enabled before launch, the prompt appears at start. The step that records
        // seen_version_code waits for the face: the value is 0 before confirmation and 38 after.
        LockGate.setEnabled(c, true);
        app.launch();
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        var p = c.getSharedPreferences("normevex", 0);
        assertEquals(0, p.getInt("seen_version_code", 0));
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertEquals(38, p.getInt("seen_version_code", 0)); // unlocked: what's new ran
    }

    @Test // instrumented: MainActivity's wall clock is Robolectric's
    @Config(instrumentedPackages = "com.normevex.app.MainActivity")
    public void aLiveSessionSkipsTheGateAndOnlyARealAbsenceRelocks() {
        LockGate.setEnabled(c, true);
        // A session already alive at launch skips the gate. Afterwards 30 seconds away does not
        // relock but 61 seconds does, so the limit lies between those two values.
        LockGate.setSessionAlive(c, true);
        app.launch();
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        LockGate.setSessionAlive(c, false);
        away(30);
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        away(61);
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        // Lock off: no gate after an absence either.
        LockGate.setEnabled(c, false);
        away(61);
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
    }

    @Test
    public void thePageTurnsTheLockOnAndOffAndNoScreenLockSwitchesItOff() throws Exception {
        // Gets the bridge object by the name the page uses and calls setLock by reflection, the
        // way page script would. setAccessible lets the call work even when the bridge class is
        // not public.
        Object bridge = shadowOf(AppRule.web(app.launch())).getJavascriptInterface("PlutoNative");
        Method setLock = bridge.getClass().getMethod("setLock", boolean.class);
        setLock.setAccessible(true);
        setLock.invoke(bridge, true);
        idle();
        assertTrue(LockGate.isEnabled(c));
        setLock.invoke(bridge, false);
        idle();
        assertFalse(LockGate.isEnabled(c));

        LockGate.setEnabled(c, true);
        // Reporting the device's screen lock as off and relaunching switches the app lock off, and
        // no prompt is shown.
        shadowOf(c.getSystemService(KeyguardManager.class)).setIsDeviceSecure(false);
        app.launch();
        assertFalse(LockGate.isEnabled(c));
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
    }
}
