/*
 * Runs a foreground service that holds a media session, so that a headset or media button press
 * becomes a start or stop event for the page. start and stop launch and end the service through
 * intents. onCreate posts the ongoing notification, then builds and activates the session. The
 * session's callback calls toggleTalk on a key-down of the play/pause, headset-hook, play or pause
 * keys. toggleTalk reads VoiceBridge's recording state and dispatches the opposite action through
 * MainActivity, while the static running flag tracks the service from onCreate to onDestroy.
 */
package com.normevex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.IBinder;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;

/**
 * خدمة أمامية خفيفة بميديا-سيشن تلتقط ضغطة زر الهيدست
 * وتُشغّل/تُوقّف نفس مسار زر الميك داخل الصفحة.
 */
public class RiderService extends Service {
    private static final String CHANNEL = "pluto_rider";
    private static final int NOTIF_ID = 4711;
    /**
     * Shared through the class rather than per instance; it reads true from onCreate until
     * onDestroy.
     */
    private static boolean running = false;
    private MediaSession session;

    /**
     * The Context argument is not read; the answer comes from running alone.
     */
    static boolean isOn(Context c) { return running; }

    static void start(Context c) {
        Intent i = new Intent(c, RiderService.class);
        try {
            // The compat helper uses startForegroundService on Android 8.0 and later, so onCreate
            // has to call startForeground promptly. Any exception while starting is dropped and
            // the service simply does not run.
            ContextCompat.startForegroundService(c, i);
        } catch (Exception e) {}
    }

    static void stop(Context c) {
        try { c.stopService(new Intent(c, RiderService.class)); } catch (Exception e) {}
    }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        running = true;
        // Comes first in onCreate so the foreground requirement from start is met before the
        // session is built.
        startForeground(NOTIF_ID, notification());

        session = new MediaSession(this, "PLUTO_LAB_RIDER");
        // Below Android 8.0 a session gets media buttons only with this flag; later ones ignore it.
        session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS);
        session.setCallback(new MediaSession.Callback() {
            @Override public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                KeyEvent ev = mediaButtonIntent == null ? null
                        : mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // Only ACTION_DOWN counts, so a press and its matching ACTION_UP toggle once
                // rather than twice.
                if (ev != null && ev.getAction() == KeyEvent.ACTION_DOWN) {
                    int code = ev.getKeyCode();
                    if (code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || code == KeyEvent.KEYCODE_HEADSETHOOK
                            || code == KeyEvent.KEYCODE_MEDIA_PLAY || code == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                        toggleTalk();
                        // Returning true marks the event consumed; other keys and key-up events
                        // fall through to the default handling.
                        return true;
                    }
                }
                return super.onMediaButtonEvent(mediaButtonIntent);
            }
        });
        // The state stays paused with only play/pause advertised and is never updated here, so
        // every press looks the same to the system and the toggle decision rests entirely on
        // toggleTalk.
        session.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY_PAUSE)
                .setState(PlaybackState.STATE_PAUSED, 0, 1f).build());
        session.setActive(true);
    }

    static void toggleTalk() {
        // If VoiceBridge reports recording, the payload is {"action":"stop"}; otherwise it is
        // {"action":"start"}.
        String action = VoiceBridge.isRecording() ? "stop" : "start";
        MainActivity.dispatchToPage("rider.button", "{\"action\":\"" + action + "\"}");
    }

    private Notification notification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The channel is created only once; later calls find it and skip creation.
            // IMPORTANCE_LOW keeps the notification silent.
            if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
                NotificationChannel c = new NotificationChannel(CHANNEL,
                        "\u0648\u0636\u0639 \u0627\u0644\u0631\u0627\u0643\u0628", NotificationManager.IMPORTANCE_LOW);
                c.setShowBadge(false);
                nm.createNotificationChannel(c);
            }
        }
        Intent open = new Intent(this, MainActivity.class);
        // FLAG_IMMUTABLE is added from API 23, where it exists. FLAG_UPDATE_CURRENT refreshes an
        // existing pending intent with request code 0 instead of creating another.
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                                            : PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        return b.setContentTitle("\u0648\u0636\u0639 \u0627\u0644\u0631\u0627\u0643\u0628 \u0634\u063a\u0627\u0644")
                .setContentText("\u062f\u0648\u0633 \u0632\u0631\u0627\u0631 \u0627\u0644\u0647\u064a\u062f\u0633\u062a \u062a\u0631\u062f \u0628\u0635\u0648\u062a\u0643")
                .setSmallIcon(R.drawable.ic_stat_pluto)
                .setOngoing(true)
                .setContentIntent(pi).build();
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, and onCreate then
     * rebuilds the session; the intent, which may be null on restart, is not read.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) { return START_STICKY; }

    @Override public void onDestroy() {
        // running is cleared first, and session is set to null after release so a repeated
        // onDestroy skips the release.
        running = false;
        if (session != null) {
            session.setActive(false);
            session.release();
            session = null;
        }
        super.onDestroy();
    }
}
