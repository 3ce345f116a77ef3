/*
 * Drives MainActivity's Android-side work: the start-up permission prompts and the page's camera
 * requests, the page's file input answered by a chooser or the camera, rider mode's headset and
 * volume-key talk button, and which URL a launch intent loads. No permission dialog runs here, so
 * answer reads the permission request the activity started and feeds a result back as the host
 * would; Camera and Input play the page's side, and Picked supplies the file chooser's result
 * parsing.
 */
package com.normevex.app;

import static android.Manifest.permission.*;
import static android.app.Activity.RESULT_OK;
import static android.content.pm.PackageManager.*;
import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.webkit.*;

import java.util.Arrays;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.*;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 13 (permissions), 14 (files), 19 (rider mode); where launch intents lead. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageShadow.class, DeviceTest.Picked.class})
public class DeviceTest {
    @Rule public AppRule app = new AppRule();

    static class Camera extends PermissionRequest {
        /**
         * Null until the app grants or denies the page's request.
         */
        String answer;
        public Uri getOrigin() { return null; }
        public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
        public void grant(String[] r) { answer = "grant"; }
        public void deny() { answer = "deny"; }
    }

    /** WebView's parseResult (its provider is missing here): the intent's data. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class Picked {
        @Implementation protected static Uri[] parseResult(int result, Intent data) {
            // Only an OK result with a single data URI yields one; a ClipData pick gives null
            // here, so the two-item case below shows the app reading clip items itself.
            return result == RESULT_OK && data.getData() != null ? new Uri[] {data.getData()} : null;
        }
    }

    static class Input extends WebChromeClient.FileChooserParams {
        final boolean capture;
        Input(boolean capture) { this.capture = capture; }
        /**
         * Several files allowed; capture selects the camera path over the chooser.
         */
        public int getMode() { return MODE_OPEN_MULTIPLE; }
        public String[] getAcceptTypes() { return null; }
        public boolean isCaptureEnabled() { return capture; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
    }

    /** Android's permission dialog answers, delivered as the host does. */
    static void answer(MainActivity a, int result) {
        // Extra keys of the platform's permission request intent: NAMES lists what was asked and
        // RESULTS carries one code for each.
        String x = "android.content.pm.extra.REQUEST_PERMISSIONS_";
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        String[] perms = asked.getStringArrayExtra(x + "NAMES");
        int[] results = new int[perms.length];
        Arrays.fill(results, result);
        // A grant is also applied to the app, so later permission checks agree with the answer
        // given.
        if (result == PERMISSION_GRANTED) shadowOf(a.getApplication()).grantPermissions(perms);
        shadowOf(a).receiveResult(asked, RESULT_OK,
                new Intent().putExtra(x + "NAMES", perms).putExtra(x + "RESULTS", results));
    }

    static String asked(MainActivity a) {
        return shadowOf(a).getLastRequestedPermission().requestedPermissions[0];
    }

    @Test
    public void locationThenNotificationsAreAskedAndThePagesCameraFollowsAndroid() {
        MainActivity a = app.launch();
        // At launch location is asked first, and notifications only once that answer arrives.
        assertEquals(ACCESS_FINE_LOCATION, asked(a));
        answer(a, PERMISSION_DENIED);
        assertEquals(POST_NOTIFICATIONS, asked(a));
        answer(a, PERMISSION_DENIED);
        for (int result : new int[] {PERMISSION_GRANTED, PERMISSION_DENIED}) {
            // Camera is reset to denied each round, so the app has to ask Android before answering
            // the page.
            shadowOf(a.getApplication()).denyPermissions(CAMERA);
            Camera page = new Camera();
            shadowOf(AppRule.web(a)).getWebChromeClient().onPermissionRequest(page);
            assertEquals(CAMERA, asked(a));
            // The page waits while Android's answer is pending.
            assertNull(page.answer);
            answer(a, result);
            assertEquals(result == PERMISSION_GRANTED ? "grant" : "deny", page.answer);
        }
    }

    @Test
    public void aCameraRequestAndroidCancelsIsDenied() {
        MainActivity a = app.launch();  // the location dialog is up: Android cancels others
        Camera page = new Camera();
        shadowOf(AppRule.web(a)).getWebChromeClient().onPermissionRequest(page);
        assertEquals("deny", page.answer);
    }

    @Test
    public void theChooserAndTheCameraAnswerThePagesFileInput() {
        MainActivity a = app.launch();
        WebView web = AppRule.web(a);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        Uri[][] got = new Uri[1][];
        ValueCallback<Uri[]> page = uris -> got[0] = uris;
        Uri one = Uri.parse("content://m/1"), two = Uri.parse("content://m/2");
        // Returning true means the app takes over the page's callback.
        assertTrue(chrome.onShowFileChooser(web, page, new Input(false)));
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        Intent picked = new Intent();
        picked.setClipData(ClipData.newRawUri("", one));
        picked.getClipData().addItem(new ClipData.Item(two));
        // Both picked items arrive, in clip order.
        shadowOf(a).receiveResult(chooser, RESULT_OK, picked);
        assertArrayEquals(new Uri[] {one, two}, got[0]);

        shadowOf(a.getApplication()).grantPermissions(CAMERA);
        assertTrue(chrome.onShowFileChooser(web, page, new Input(true)));
        Intent shot = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        Uri photo = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo's output URI comes from the app's own file provider authority.
        assertEquals("com.normevex.app.files", photo.getAuthority());
        shadowOf(a).receiveResult(shot, RESULT_OK, null);
        // The capture result has no data; the page gets the output URI the app chose.
        assertArrayEquals(new Uri[] {photo}, got[0]);

        // Not granted yet: the grant opens the camera, Android resumes, the photo still arrives.
        answer(a, PERMISSION_DENIED);  // the start's location, then notification, asks
        answer(a, PERMISSION_DENIED);
        // Camera is denied again, so this file input first raises a camera permission request.
        shadowOf(a.getApplication()).denyPermissions(CAMERA);
        got[0] = null;
        assertTrue(chrome.onShowFileChooser(web, page, new Input(true)));
        // Pausing and resuming around the grant mirrors the system dialog covering the activity.
        app.controller.pause();
        answer(a, PERMISSION_GRANTED);
        app.controller.resume();
        shot = shadowOf(a).getNextStartedActivityForResult().intent;
        photo = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(a).receiveResult(shot, RESULT_OK, null);
        assertArrayEquals(new Uri[] {photo}, got[0]);
    }

    @Test
    public void riderModeStartsTheServiceAndHeadsetOrLongVolumeUpTogglesTalk() {
        MainActivity a = app.launch();
        ((VoiceBridge) shadowOf(AppRule.web(a)).getJavascriptInterface("PlutoVoice")).setRiderMode("true");
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(a.getApplication()).getNextStartedService();
        assertEquals(new ComponentName(a, RiderService.class), start.getComponent());
        // The page is told the new state by a script.
        assertTrue(PageShadow.ran("'rider.state','{\"on\":true}'"));

        // The service is created from the same intent the activity started it with.
        ServiceController<RiderService> host = Robolectric.buildService(RiderService.class, start).create();
        String talk = "'rider.button','{\"action\":\"start\"}'";
        // The media-button route ends in the session's callback (no public path to it).
        MediaSession.Callback button = ReflectionHelpers.getField(ReflectionHelpers.getField(
                ReflectionHelpers.getField(host.get(), "session"), "mCallback"), "mCallback");
        // A headset hook press is taken and sends the page the talk start event.
        assertTrue(button.onMediaButtonEvent(new Intent().putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(ACTION_DOWN, KEYCODE_HEADSETHOOK))));
        assertTrue(PageShadow.ran(talk));
        // Cleared so the following checks see only new scripts.
        PageShadow.scripts.clear();
        AudioManager audio = a.getSystemService(AudioManager.class);
        // Volume starts at 5 so a raise shows as 6.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        assertTrue(volumeUp(a, 0));  // a short press still raises the volume
        assertFalse(PageShadow.ran(talk));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(volumeUp(a, 1));  // held: talk, not the volume
        assertTrue(PageShadow.ran(talk));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // With the service destroyed, VOLUME_UP is no longer taken and a held press sends nothing.
        host.destroy();
        PageShadow.scripts.clear();
        assertFalse(volumeUp(a, 1));
        assertFalse(PageShadow.ran(talk));
    }

    /** VOLUME_UP as Android delivers it: a down, held repeats (the first long-press flagged), an up. */
    static boolean volumeUp(MainActivity a, int repeats) {
        // Repeats follow 500 ms apart and the up comes at t + 1000; only whether the down was
        // taken is returned, so a held press's effect is read from the scripts.
        long t = SystemClock.uptimeMillis();
        KeyEvent down = new KeyEvent(t, t, ACTION_DOWN, KEYCODE_VOLUME_UP, 0);
        boolean taken = a.dispatchKeyEvent(down);
        for (int r = 1; r <= repeats; r++)
            a.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, t + 500L * r, r, r == 1 ? FLAG_LONG_PRESS : 0));
        a.dispatchKeyEvent(new KeyEvent(t, t + 1000, ACTION_UP, KEYCODE_VOLUME_UP, 0));
        return taken;
    }

    @Test
    public void launchTargetsStayOnTheWebAppsHosts() {
        String r = "https://webapp.example/", shop = "https://shop.webapp.example/p";
        // Pairs of EXTRA_URL and the URL expected to load: a relative path resolves against the
        // web app's root, a foreign host and a lookalike host merely ending in the same name fall
        // back to the root, and a subdomain is kept as given.
        String[] urlLoads = {"/x?y=1", r + "x?y=1", "https://evil.example/p", r, shop, shop, "https://notwebapp.example/", r};
        for (int i = 0; i < urlLoads.length; i += 2) {
            MainActivity a = app.launch(new Intent().putExtra(MainActivity.EXTRA_URL, urlLoads[i]));
            assertEquals(urlLoads[i], urlLoads[i + 1], shadowOf(AppRule.web(a)).getLastLoadedUrl());
        }
    }
}
