/*
 * Tests the PlutoVoice bridge: recording from the microphone, uploading the recording to a URL the
 * page gives, reporting states and errors back to the page as scripts, stopping when the screen is
 * destroyed, and speaking through TextToSpeech. Results are checked in the scripts PageShadow kept
 * and in the files app.backend received.
 */
package com.normevex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaRecorder;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.io.File;
import java.nio.file.*;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

/** Job 18: the PlutoVoice bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageShadow.class})
public class VoiceTest {
    @Rule public AppRule app = new AppRule();
    static final String UPLOAD = "https://push-backend.example/api/upload";
    // Set by voice(), so a test can check the permission requests this activity made.
    MainActivity a;

    VoiceBridge voice() {
        a = app.launch();
        return (VoiceBridge) shadowOf(AppRule.web(a)).getJavascriptInterface("PlutoVoice");
    }

    // Without this, startRecording reports a permission error, as the third test shows.
    static void grantMic() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** The microphone: Robolectric's recorder writes no file; this one records AUDIO to its output. */
    @Implements(MediaRecorder.class)
    public static class MicShadow extends ShadowMediaRecorder {
        /**
         * The exact bytes the upload must carry; compared byte for byte with the stored file.
         */
        static final byte[] AUDIO = {0, 1, 2, (byte) 0xff, 13, 10};
        /**
         * Output path of the recorder started last, read after start to find the file.
         */
        static String path;

        @Implementation @Override protected void start() {
            super.start();
            path = getOutputPath();
            // Written at start, so the file exists even when a recording is stopped by its limit.
            try { Files.write(Path.of(path), AUDIO); } catch (Exception e) { throw new AssertionError(e); }
        }
    }

    @Test
    @Config(shadows = {MicShadow.class})
    public void recordingIsUploadedToThePagesUrl() throws Exception {
        VoiceBridge v = voice();
        grantMic();
        v.startRecording();
        idle();
        assertTrue(PageShadow.ran("'record.state','{\"state\":\"recording\"}'"));
        File f = new File(MicShadow.path);
        v.stopRecordingAndUpload(UPLOAD, "{}");
        idle();
        // The upload runs off the main thread; polls up to 500 times 20 ms, about ten seconds, for
        // the file to be deleted.
        for (int i = 0; f.exists() && i < 500; i++) Thread.sleep(20); // sent, then deleted
        assertFalse(f.exists());
        // The backend stored the upload under the recording's own file name.
        assertEquals(List.of(f.getName()), app.backend.uploads());
        assertArrayEquals(MicShadow.AUDIO, Files.readAllBytes(app.backend.uploadDir().resolve(f.getName())));
        // WebView may be called on the UI thread only: the result waits for it.
        assertFalse(PageShadow.ran("'upload.result'"));
        idle();
        // Idling delivers the result: status 200 and the backend's JSON body, escaped inside the
        // script.
        assertTrue(PageShadow.ran("'upload.result','{\"status\":200,\"body\":\"{\\\\\"name\\\\\":\\\\\"" + f.getName()));
        // A screen destroyed while recording stops the microphone and its speech engine.
        v.startRecording();
        idle();
        assertTrue(VoiceBridge.isRecording());
        // Destroying the activity ends the recording without a stop call from the page.
        app.controller.pause().stop().destroy();
        assertFalse(VoiceBridge.isRecording());
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
    }

    @Test
    @Config(shadows = {MicShadow.class})
    public void aRecordingStoppedAtItsLimitIsStillUploaded() {
        VoiceBridge v = voice();
        grantMic();
        v.startRecording();
        idle();
        // Five minutes of looper time is enough for the recording limit to stop the recorder.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(5));
        assertFalse(VoiceBridge.isRecording());
        v.stopRecordingAndUpload(UPLOAD, "{}");
        idle();
        // A stop after the limit is not reported as not_recording, and the file is still sent.
        assertFalse(PageShadow.ran("not_recording"));
        AppRule.await(() -> PageShadow.ran("'upload.result'"));
        assertEquals(List.of(new File(MicShadow.path).getName()), app.backend.uploads());
    }

    @Test
    public void recordingErrorsReachThePage() {
        VoiceBridge v = voice();
        v.startRecording();
        idle();
        assertTrue(PageShadow.ran("'record.state','{\"state\":\"error\",\"reason\":\"permission\"}'"));
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // A stop with nothing recording reports not_recording.
        v.stopRecordingAndUpload(UPLOAD, "{}");
        idle();
        assertTrue(PageShadow.ran("'record.state','{\"state\":\"error\",\"reason\":\"not_recording\"}'"));
        grantMic();
        v.startRecording();
        idle();
        v.stopRecordingAndUpload(UPLOAD, "{}"); // Robolectric's recorder left no file
        AppRule.await(() -> PageShadow.ran("'upload.result'"));
        // A failed upload reports status 0 with body upload_failed, and the backend stores
        // nothing.
        assertTrue(PageShadow.ran("'upload.result','{\"status\":0,\"body\":\"upload_failed\"}'"));
        assertTrue(app.backend.uploads().isEmpty());
    }

    @Test
    public void speakGoesToTextToSpeechAndEndsWithTtsDone() {
        VoiceBridge v = voice();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Marks the language available for the speak call below.
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("ar"));
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine is ready
        v.speak("hi", "ar");
        AppRule.await(() -> PageShadow.ran("'tts.done'"));
        assertEquals("hi", shadowOf(tts).getLastSpokenText());
        // The engine's language comes from the "ar" tag passed to speak.
        assertEquals("ar", shadowOf(tts).getCurrentLanguage().getLanguage());
    }
}
