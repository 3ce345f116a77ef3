/*
 * Plays the bundled intro.mp4 in a full-screen black SurfaceView over the activity content, as the
 * fallback that IntroOverlay hands off to. show() refuses to run unless IntroOverlay is in its
 * native-starting state. All player, view and timer references are static, so only one overlay
 * exists at a time, and dismissNow() is the single teardown path used by completion, errors and
 * both timers. Playback starts in stages: the surface must exist before the data source is
 * attached and preparation begins, and start() waits for the prepared callback. Two main-thread
 * timers bound the run: one ends it if no frame has rendered within 2s, the other ends it after
 * 6.5s in any case.
 */
package com.normevex.app;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Native safety-net player: plays the bundled intro.mp4 full-bleed with
 * sound on. This is the path used when the WebView page could not start
 * playing. 6.5s safety ceiling; if the player has not rendered a first
 * picture after 2s, it gives up.
 */
public final class IntroNative {

    private static final long NO_PICTURE_MS = 2000L;
    private static final long CAP_MS = 6500L;

    private static FrameLayout overlay;
    private static SurfaceView surface;
    private static MediaPlayer player;
    private static Handler handler;
    private static Runnable noPicture;
    private static Runnable cap;
    /**
     * Set when the player reports its first rendered video frame, and read by the no-picture
     * timer.
     */
    private static boolean picture;
    private static ViewGroup host;

    private IntroNative() {}

    static synchronized void show(final Activity activity) {
        if (!IntroOverlay.nativeAllowed()) return;
        // A non-null overlay means a native intro is already on screen, so a second call is
        // ignored.
        if (activity == null || activity.isFinishing() || overlay != null) return;
        try {
            final ViewGroup content = activity.findViewById(android.R.id.content);
            if (content == null) return;
            FrameLayout frame = new FrameLayout(activity);
            frame.setBackgroundColor(0xFF000000);
            frame.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            final SurfaceView sv = new SurfaceView(activity);
            sv.setBackgroundColor(0xFF000000);
            sv.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            frame.addView(sv);
            // The fields are assigned right after attaching, so any failure past this point can
            // still be torn down by dismissNow().
            content.addView(frame);
            overlay = frame;
            surface = sv;
            host = content;
            picture = false;
            final MediaPlayer mp = new MediaPlayer();
            player = mp;
            try { mp.setAudioStreamType(android.media.AudioManager.STREAM_MUSIC); } catch (Throwable ignored) {}
            mp.setVolume(1f, 1f);
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer p) {
                    try { p.start(); } catch (Throwable t) { dismissNow(); }
                }
            });
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer p) { dismissNow(); }
            });
            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                // Returning true marks the error as handled, so the completion listener is not
                // called as well; dismissNow() does the cleanup.
                public boolean onError(MediaPlayer p, int what, int extra) { dismissNow(); return true; }
            });
            mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                public boolean onInfo(MediaPlayer p, int what, int extra) {
                    // Only the first-frame event matters here; returning false leaves other info
                    // events unhandled.
                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                        picture = true;
                        cancelNoPicture();
                    }
                    return false;
                }
            });
            sv.getHolder().addCallback(new SurfaceHolder.Callback() {
                // The player can only be given a display once the surface exists, so loading and
                // prepareAsync() happen here rather than in show().
                public void surfaceCreated(SurfaceHolder holder) {
                    try {
                        try (AssetFileDescriptor afd = activity.getAssets().openFd("intro.mp4")) {
                            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                        }
                        mp.setDisplay(holder);
                        mp.prepareAsync();
                    } catch (Throwable t) {
                        dismissNow();
                    }
                }
                public void surfaceChanged(SurfaceHolder holder, int fmt, int w, int h) {}
                public void surfaceDestroyed(SurfaceHolder holder) {}
            });

            handler = new Handler(Looper.getMainLooper());
            noPicture = new Runnable() {
                public void run() { if (!picture) dismissNow(); }
            };
            cap = new Runnable() {
                public void run() { dismissNow(); }
            };
            // Both timers run on the main looper, with noPicture at 2000 ms and cap at 6500 ms.
            // Completion or an error can end playback earlier, and dismissNow() then cancels
            // whichever timer is still pending.
            handler.postDelayed(noPicture, NO_PICTURE_MS);
            handler.postDelayed(cap, CAP_MS);
        } catch (Throwable t) {
            dismissNow();
        }
    }

    private static void cancelNoPicture() {
        try {
            if (handler != null && noPicture != null) handler.removeCallbacks(noPicture);
        } catch (Throwable ignored) {}
    }

    static synchronized void dismissNow() {
        try {
            if (handler != null) {
                if (noPicture != null) handler.removeCallbacks(noPicture);
                if (cap != null) handler.removeCallbacks(cap);
            }
        } catch (Throwable ignored) {}
        // Timers are cancelled and cleared first, so a pending runnable cannot call back into a
        // player that is being torn down.
        handler = null; noPicture = null; cap = null;

        MediaPlayer p = player;
        SurfaceView s = surface;
        FrameLayout o = overlay;
        ViewGroup h = host;
        // The static fields are cleared before the cleanup calls, so a later show() can start
        // fresh even if reset, release or removeView throws.
        player = null; surface = null; overlay = null; host = null; picture = false;
        // reset() runs before release() to stop playback first, and each call is guarded on its
        // own so one failure does not skip the rest.
        if (p != null) { try { p.reset(); } catch (Throwable ignored) {} }
        if (p != null) { try { p.release(); } catch (Throwable ignored) {} }
        if (s != null) { try { s.setVisibility(View.GONE); } catch (Throwable ignored) {} }
        if (h != null && o != null) { try { h.removeView(o); } catch (Throwable ignored) {} }
        IntroOverlay.nativeEnded();
    }
}
