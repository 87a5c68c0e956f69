package com.renroren.obnovan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.testing.WorkManagerTestInitHelper;

import app.actions.ObnoVanApi;
import app.rules.AppUtils;

import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import server.StubServer;

/**
 * The start: a new user signs up on the stub server, and Robolectric opens the main screen as that
 * user sees it. The screen is saved as a PNG (system property obnovan.screenshot, default
 * target/main-screen.png) and its text is printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class MainScreenStart {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(0).pointAppHere();
        try {
            Context ctx = RuntimeEnvironment.getApplication();
            WorkManagerTestInitHelper.initializeTestWorkManager(ctx);
            ObnoVanApi.handleAuthResponse(ctx, ObnoVanApi.callApi(ObnoVanApi.instance, "register", null,
                    Map.of("email", "new.user@example.com", "password", "secret-1", "phone", "+15550100"), 2));
            AppUtils.getPrefs(ctx).edit().putString("user_name", "Alex").commit();
            server.postAnnouncement("news", "Welcome to ObnoVan", "Turn the web filter on to start blocking ads.");

            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // the account refresh and the announcement arrive from background threads
            for (int i = 0; i < 40; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }

            View root = activity.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(1233, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2673, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1233, 2673);
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            String path = System.getProperty("obnovan.screenshot", "target/main-screen.png");
            try (FileOutputStream out = new FileOutputStream(path)) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }

            StringBuilder text = new StringBuilder();
            collect(activity.findViewById(android.R.id.content), text);
            System.out.println("Main screen (" + path + "):\n" + text);
            assertTrue(text.toString().contains("Alex"));
        } finally {
            server.stop();
            System.clearProperty("obnovan.api");
            System.clearProperty("obnovan.updates");
            System.clearProperty("obnovan.dns");
        }
    }

    private static void collect(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
