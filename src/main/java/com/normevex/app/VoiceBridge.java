/*
 * Gives the web page native speech output and microphone recording. Each call from JavaScript
 * posts its work to the main-thread handler, so the speech engine, the recorder and the recorded
 * file are only changed on that thread. A recording runs through startRecording, then
 * stopRecordingAndUpload. An optional stop at MAX_MS can come between them, and it leaves the file
 * waiting. The upload runs on its own thread and always deletes the file when it ends. Results go
 * back to the page as named events through the hosting activity.
 */
package com.normevex.app;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Native audio capabilities exposed to the web page:
 *  - TextToSpeech: speak(text, lang) + tts.done event.
 *  - Microphone recording, uploaded as multipart to a caller-supplied URL.
 *
 * Recording stops on its own after MAX_MS so the mic is never held forever.
 */
final class VoiceBridge {
  private static final String TAG = "PlutoVoice";
  /**
   * 5 × 60 × 1000 = 300000 ms, five minutes, after which stopAtLimit ends the capture.
   */
  private static final int MAX_MS = 5 * 60 * 1000;

  private final Activity activity;
  /**
   * JavascriptInterface methods are called on a WebView background thread, so every method below
   * posts here before it touches recorder, recording or tts.
   */
  private final Handler main = new Handler(Looper.getMainLooper());

  private TextToSpeech tts;
  private boolean ttsReady;

  private MediaRecorder recorder;
  private File recording;
  /**
   * Posted with a delay when recording starts. It stops the recorder but leaves `recording` set,
   * so a later stopRecordingAndUpload can still upload that file.
   */
  private final Runnable stopAtLimit = () -> stopRecordingOnly();

  VoiceBridge(Activity a) {
    activity = a;
    // Kept static for isRecording(); the most recently built bridge replaces any earlier one.
    instance = this;
    tts = new TextToSpeech(a, status -> {
      // Set asynchronously when engine init completes. Until then, speak() reports tts.done at
      // once instead of speaking.
      ttsReady = status == TextToSpeech.SUCCESS;
      if (ttsReady) {
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
          @Override public void onStart(String utteranceId) { /* no-op */ }
          @Override public void onDone(String utteranceId) { event("tts.done", "{}"); }
          // An error also sends tts.done, so the page gets one completion signal whichever way the
          // speech ends.
          @Override public void onError(String utteranceId) { event("tts.done", "{}"); }
        });
      }
    });
  }

  /**
   * True only while the recorder object exists. After the automatic stop it returns false, even
   * though a file still waits for upload.
   */
  private static VoiceBridge instance;
  /** Whether the recorder is currently capturing. */
  static boolean isRecording() { return instance != null && instance.recorder != null; }

  // ===== read =====

  @JavascriptInterface
  public String capabilities() {
    // A fixed reply; nothing here probes the device.
    return "{\"tts\":true,\"rider\":true,\"recording\":true,\"version\":\"1\"}";
  }

  // ===== Rider mode =====

  @JavascriptInterface
  public void setRiderMode(String onStr) {
    // Only the text "true", in any letter case, turns the mode on; null or any other value turns
    // it off.
    final boolean on = "true".equalsIgnoreCase(onStr);
    main.post(() -> {
      if (on) RiderService.start(activity); else RiderService.stop(activity);
      event("rider.state", "{\"on\":" + on + "}");
    });
  }

  @JavascriptInterface
  public String isRiderMode() { return RiderService.isOn(activity) ? "true" : "false"; }

  // ===== TTS =====

  @JavascriptInterface
  public void speak(String text, String lang) {
    if (text == null || text.isEmpty()) return;
    main.post(() -> {
      // Not ready or already shut down: tts.done is still sent, so the page does not wait forever.
      if (!ttsReady || tts == null) { event("tts.done", "{}"); return; }
      try {
        if (lang != null && !lang.isEmpty()) tts.setLanguage(Locale.forLanguageTag(lang));
        // QUEUE_FLUSH drops any speech still queued. The clock-based id only tags this request for
        // the progress listener.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "pluto-" + System.currentTimeMillis());
      } catch (Exception e) { event("tts.done", "{}"); }
    });
  }

  @JavascriptInterface
  public void stopSpeaking() { main.post(() -> { if (tts != null) tts.stop(); }); }

  // ===== Recording =====

  @JavascriptInterface
  public void startRecording() {
    main.post(() -> {
      // A second start while capturing is ignored and sends no event.
      if (recorder != null) return;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
          && activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
              != PackageManager.PERMISSION_GRANTED) {
        // Asks for the permission with request code 4801 and reports an error straight away
        // without waiting for the answer, so the page must call startRecording again once it is
        // granted.
        activity.requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, 4801);
        event("record.state", "{\"state\":\"error\",\"reason\":\"permission\"}");
        return;
      }
      try {
        recording = new File(activity.getCacheDir(), "voice-" + System.currentTimeMillis() + ".m4a");
        // The constructor that takes a Context exists only from API level S; older devices use the
        // no-argument one.
        recorder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? new MediaRecorder(activity) : new MediaRecorder();
        // MediaRecorder needs this order: source, format, encoder settings, output file, prepare,
        // start. Changing it throws IllegalStateException. The result is mono AAC at 44.1 kHz and
        // 64 kbps in an MPEG-4 file in the cache directory.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setAudioSamplingRate(44100);
        recorder.setAudioEncodingBitRate(64000);
        recorder.setAudioChannels(1);
        recorder.setOutputFile(recording.getAbsolutePath());
        recorder.prepare();
        recorder.start();
        // The time limit is armed only after start() succeeds; stopRecordingOnly removes it.
        main.postDelayed(stopAtLimit, MAX_MS);
        event("record.state", "{\"state\":\"recording\"}");
      } catch (Exception e) {
        Log.w(TAG, "record failed", e);
        releaseRecorder(false);
        event("record.state", "{\"state\":\"error\",\"reason\":\"mic\"}");
      }
    });
  }

  /** Stop recording and upload to the given URL. Audio deleted after. */
  @JavascriptInterface
  public void stopRecordingAndUpload(String uploadUrl, String headersJson) {
    main.post(() -> {
      // A recording that stopped at MAX_MS is still waiting in `recording` to be uploaded.
      if (recorder == null && recording == null) { event("record.state", "{\"state\":\"error\",\"reason\":\"not_recording\"}"); return; }
      // After an automatic stop, recorder is null, so stop() is skipped and the waiting file is
      // returned.
      File file = stopRecordingOnly();
      recording = null;
      event("record.state", "{\"state\":\"stopped\"}");
      if (file != null && uploadUrl != null && !uploadUrl.isEmpty()) {
        // The network call runs off the main thread, where Android throws
        // NetworkOnMainThreadException. upload() deletes the file itself.
        new Thread(() -> upload(file, uploadUrl, headersJson)).start();
      } else if (file != null) {
        // Without a URL the audio is dropped at once.
        file.delete();
      }
    });
  }

  /**
   * Cancels the time limit, stops the capture and releases the recorder. It returns the file, or
   * null when stop fails. It does not clear `recording`.
   */
  private File stopRecordingOnly() {
    main.removeCallbacks(stopAtLimit);
    File f = recording;
    try {
      if (recorder != null) recorder.stop();
    } catch (Exception ignored) {
      // stop() throws a RuntimeException when no valid audio was captured, for example right after
      // start. The finally block still releases the recorder.
      return null;
    } finally {
      releaseRecorder(true);
    }
    return f;
  }

  /**
   * Frees the native recorder and ignores errors from a half-set-up one. Only when keepFile is
   * true does it forget a file that no longer exists on disk.
   */
  private void releaseRecorder(boolean keepFile) {
    try {
      if (recorder != null) { recorder.reset(); recorder.release(); }
    } catch (Exception ignored) { }
    recorder = null;
    if (keepFile && recording != null && !recording.exists()) recording = null;
  }

  private void upload(File file, String urlStr, String headersJson) {
    HttpURLConnection conn = null;
    try {
      // Multipart upload with a single "file" part; extra request headers come from headersJson.
      String boundary = "----pluto" + System.currentTimeMillis();
      conn = (HttpURLConnection) new URL(urlStr).openConnection();
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);
      conn.setConnectTimeout(20000);
      conn.setReadTimeout(60000);
      // The boundary built from the clock separates the single part; it must match the delimiter
      // lines written below.
      conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
      if (headersJson != null && !headersJson.isEmpty()) {
        JSONObject h = new JSONObject(headersJson);
        Iterator<String> it = h.keys();
        // Each JSON key becomes a request header. optString turns numbers and booleans into text.
        while (it.hasNext()) { String k = it.next(); conn.setRequestProperty(k, h.optString(k)); }
      }

      DataOutputStream out = new DataOutputStream(conn.getOutputStream());
      // The body is opening delimiter, part headers, a blank line, then the raw file bytes.
      out.writeBytes("--" + boundary + "\r\n");
      out.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\""
          + file.getName() + "\"\r\n");
      out.writeBytes("Content-Type: audio/mp4\r\n\r\n");
      try (FileInputStream in = new FileInputStream(file)) {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
      }
      // The closing delimiter ends with "--", which marks the end of the multipart body.
      out.writeBytes("\r\n--" + boundary + "--\r\n");
      out.flush();
      out.close();

      int code = conn.getResponseCode();
      // Codes of 400 and above read the error stream, which may be null, so the body becomes
      // empty.
      InputStream s = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
      String body = s == null ? "" : new String(readAll(s), "UTF-8");
      // The body is cut to its first 2000 characters and JSON-quoted so it can sit inside the
      // event detail.
      event("upload.result", "{\"status\":" + code + ",\"body\":" + JSONObject.quote(body.length() > 2000 ? body.substring(0, 2000) : body) + "}");
    } catch (Exception e) {
      Log.w(TAG, "upload failed", e);
      // Status 0 marks a failure before any HTTP response, such as a bad URL, bad headers JSON or
      // a network error.
      event("upload.result", "{\"status\":0,\"body\":\"upload_failed\"}");
    } finally {
      if (conn != null) conn.disconnect();
      // Never keep raw audio.
      file.delete();
    }
  }

  /**
   * Reads the stream to its end into memory in 8 KB chunks.
   */
  private static byte[] readAll(InputStream s) throws Exception {
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    byte[] buf = new byte[8192]; int n;
    while ((n = s.read(buf)) > 0) bo.write(buf, 0, n);
    return bo.toByteArray();
  }

  private void event(String type, String detailJson) {
    // Events are only delivered when the host is MainActivity; any other activity drops them
    // silently.
    if (activity instanceof MainActivity) {
      ((MainActivity) activity).dispatchNativeEvent(type, detailJson);
    }
  }

  /**
   * Stops speech and clears ttsReady so later speak() calls only send tts.done. Then it ends any
   * capture in progress.
   */
  void shutdown() {
    try { if (tts != null) { tts.stop(); tts.shutdown(); } } catch (Exception ignored) { }
    tts = null;
    ttsReady = false;
    stopRecordingOnly();
  }
}
