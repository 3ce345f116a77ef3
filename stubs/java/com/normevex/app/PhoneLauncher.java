/*
 * The start: plays a phone's launcher under Robolectric, the app's host here. Not a test (it
 * asserts nothing and runs only from README's start command). Robolectric creates IntroApp from
 * the manifest and launches MainActivity with the launcher's intent; the backends' stand-in runs on
 * loopback and the app's backend hosts are pointed at it; the device's keystore is the in-memory
 * stand-in. The main looper then runs for some simulated seconds with the app's log on stdout, and
 * the screen (content view and each showing dialog) is saved as PNG under target/screens/.
 */
package com.normevex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.normevex.stubs.Backend;
import com.normevex.stubs.BackendHosts;
import com.normevex.stubs.FakeAndroidKeyStore;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneLauncher {

    private static final int SECONDS = Integer.getInteger("launch.seconds", 8);

    @Test
    public void launch() throws Exception {
        ShadowLog.stream = System.out;
        Backend backend = Backend.start(0, Path.of("stubs/data"));
        BackendHosts.install(backend.port());
        FakeAndroidKeyStore.install();
        // The phone is online.
        ConnectivityManager cm = RuntimeEnvironment.getApplication()
                .getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        try {
            MainActivity app = Robolectric.buildActivity(MainActivity.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
                    .setup().get();
            // The renderer's part: the start page finishes loading.
            WebView web = AppWeb.of(app);
            shadowOf(web).getWebViewClient().onPageStarted(web, web.getUrl(), null);
            shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
            for (int i = 0; i < SECONDS * 10; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20); // lets the backends' answers arrive
            }
            File dir = new File("target/screens");
            dir.mkdirs();
            save(app.getWindow().getDecorView(), new File(dir, "screen.png"));
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            for (int i = 0; i < dialogs.size(); i++) {
                if (dialogs.get(i).isShowing())
                    save(dialogs.get(i).getWindow().getDecorView(), new File(dir, "dialog-" + i + ".png"));
            }
        } finally {
            backend.stop();
        }
    }

    private static void save(View v, File f) throws Exception {
        if (v.getWidth() == 0 || v.getHeight() == 0) return;
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + f.getPath());
    }

    /** The app's main WebView, the first child of its root container. */
    private static final class AppWeb {
        static WebView of(MainActivity a) {
            android.view.ViewGroup content = a.findViewById(android.R.id.content);
            return (WebView) ((android.view.ViewGroup) content.getChildAt(0)).getChildAt(0);
        }
    }
}
