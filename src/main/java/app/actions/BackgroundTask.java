package app.actions;

import android.content.Context;

import app.rules.AppUtils;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import org.json.JSONObject;

/**
 * Background work of a system component. kind 8 (ObnoVanAdmin): device administration was switched
 * off in Settings, so the account holder is told through the server.
 */
public final class BackgroundTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final Context context;

    public BackgroundTask(Object owner, Context context, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.context = context;
    }

    @Override
    public final void run() {
        Context ctx = this.context;
        String token = ObnoVanApi.getToken(ctx);
        if (token == null) {
            ObnoVanApi.logger.appendLog(ctx, "ADMIN: not signed in, switch-off not reported");
            return;
        }
        boolean ok = false;
        try {
            Map<String, String> body = MapsKt.mapOf(new Pair<>("serial", AppUtils.getDeviceSerial(ctx)), new Pair<>("installId", ObnoVanApi.getInstallId(ctx)));
            JSONObject reply = ObnoVanApi.request(ObnoVanApi.instance, "admin_disabled", token, body, 8);
            ok = reply != null && reply.optBoolean("ok", false);
        } catch (Throwable ignored) {
        }
        ObnoVanApi.logger.appendLog(ctx, ok ? "ADMIN: switch-off reported" : "ADMIN: switch-off report failed");
    }
}
