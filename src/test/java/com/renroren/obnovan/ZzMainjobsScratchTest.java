package com.renroren.obnovan;
import static org.robolectric.Shadows.shadowOf;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.work.testing.WorkManagerTestInitHelper;
import app.actions.ObnoVanApi;
import app.rules.AppUtils;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import server.StubServer;
@RunWith(RobolectricTestRunner.class)
public class ZzMainjobsScratchTest {
    @Test public void t() throws Exception {
        StubServer server = StubServer.start(0).pointAppHere();
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx);
        ObnoVanApi.handleAuthResponse(ctx, ObnoVanApi.callApi(ObnoVanApi.instance, "register", null,
                Map.of("email", "a@example.com", "password", "secret-1", "phone", "+15550100"), 2));
        AppUtils.getPrefs(ctx).edit().putString("user_name", "Alex").commit();
        MainActivity.gatePassed = true;
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 20; i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
        String[] names = {"btnNotifications","cardScan","cardMyQr","txtAdminTitle","cardPin","drivePause","cardSafeZone","tabFilter","tabStats","tabApps","tabSettings","rowRules","rowPin","rowAdmin","rowSchedule","rowCalls","rowSupport","rowCommunity","rowFamily","rowUpdate","rowBackup","rowUninstall","rowPrivacy","userNameTap","cardFiltering"};
        for (String n : names) {
            int id = ctx.getResources().getIdentifier(n, "id", ctx.getPackageName());
            Dialog before = ShadowDialog.getLatestDialog();
            shadowOf(a).clearNextStartedActivities();
            try {
                a.findViewById(id).performClick();
                for (int i = 0; i < 10; i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
                Dialog d = ShadowDialog.getLatestDialog();
                String dlg = d != before && d != null ? titleOf(d) : "-";
                Intent in = shadowOf(a).getNextStartedActivity();
                android.app.Instrumentation.ActivityResult r = null;
                System.out.println("TILE " + n + " -> started=" + (in == null ? "-" : in.getComponent() != null ? in.getComponent().getShortClassName() : in.getAction() + " " + in.getDataString())
                   + " dialog=" + dlg + " toast=" + ShadowToast.getTextOfLatestToast());
                if (d != null && d != before) d.dismiss();
            } catch (Throwable t) { System.out.println("TILE " + n + " THREW " + t); }
        }
        server.stop();
        System.clearProperty("obnovan.api"); System.clearProperty("obnovan.updates"); System.clearProperty("obnovan.dns");
    }
    static String titleOf(Dialog d) {
        View v = d.findViewById(androidx.appcompat.R.id.alertTitle);
        if (v == null) v = d.findViewById(d.getContext().getResources().getIdentifier("alertTitle", "id", "android"));
        return v instanceof TextView ? ((TextView) v).getText().toString() : d.getClass().getSimpleName();
    }
}
