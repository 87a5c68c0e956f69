/*
 * Runs the whole app once under Robolectric against a local server, registering an account and
 * storing a display name before the main activity starts, then captures the screen. The account
 * and name must exist before setup() runs so the first screen can show them. Background results
 * are drained by sleeping and then idling the main looper. The decor view is laid out at a fixed
 * pixel size and drawn into a bitmap that is written as a PNG. The same view tree is then walked
 * for visible text, which must contain the stored name.
 */
package com.renroren.obnovan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.work.testing.WorkManagerTestInitHelper;
import app.actions.ObnoVanApi;
import app.rules.AppUtils;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import server.StubServer;

/**
 * The start command (README): Robolectric hosts the app and the stub server stands in for the backend.
 * A new user signs up on the stub server and gives a name, then MainActivity is built as the launcher
 * would and the main screen is saved as a PNG (system property obnovan.screenshot, default
 * target/main-screen.png) and printed as text. Surefire runs it only when asked (-Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        // Port 0 lets the server take any free port.
        StubServer server = StubServer.start(0).pointAppHere();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // WorkManager is put in test mode before the app or activity can schedule work.
            WorkManagerTestInitHelper.initializeTestWorkManager(app);
            // The registration response goes through handleAuthResponse, so the app keeps the
            // account as it would after a real sign-up.
            ObnoVanApi.handleAuthResponse(app, ObnoVanApi.callApi(ObnoVanApi.instance, "register", null,
                    Map.of("email", "new.user@example.com", "password", "secret-1", "phone", "+15550100"), 2));
            // commit() writes synchronously, so the name is stored before the activity reads it.
            AppUtils.getPrefs(app).edit().putString("user_name", "Alex").commit();
            server.postAnnouncement("news", "Welcome to ObnoVan", "Turn the web filter on to start blocking ads.");

            // setup() takes the activity through create, start, resume and becoming visible.
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            // the account refresh and the announcement arrive from background threads
            for (int i = 0; i < 40; i++) {
                // 40 rounds of 50 ms give background threads about 2 s, and each idle runs
                // whatever they posted to the main looper.
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            View root = controller.get().getWindow().getDecorView();
            // 1233 x 2673 px is the configured 411 x 891 dp at the xxhdpi factor of 3, so the
            // capture matches the qualifiers.
            root.measure(View.MeasureSpec.makeMeasureSpec(1233, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2673, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1233, 2673);
            Bitmap bitmap = Bitmap.createBitmap(1233, 2673, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File(System.getProperty("obnovan.screenshot", "target/main-screen.png"));
            png.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            StringBuilder text = new StringBuilder();
            collect(root, text);
            System.out.println("== ObnoVan main screen (" + png + ") ==\n" + text);
            assertTrue(text.toString().contains("Alex"));
        } finally {
            // The server is stopped and the obnovan.* properties are cleared even when an
            // assertion fails.
            server.stop();
            System.clearProperty("obnovan.api");
            System.clearProperty("obnovan.updates");
            System.clearProperty("obnovan.dns");
        }
    }

    private static void collect(View v, StringBuilder out) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        // Empty text views add no blank lines.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(((TextView) v).getText()).append('\n');
        }
        // Children are visited depth-first in index order, so the text comes out in layout order.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
