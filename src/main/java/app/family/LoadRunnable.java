package app.family;

import app.actions.ObnoVanApi;

import com.renroren.obnovan.FamilyActivity;

import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads FamilyActivity's data from the server (action family_settings: the linked child devices
 * with their apps and minutes used, the per-app rules and the site rules) and draws it.
 * Kind 1 (onCreate) loads and then clears the "Loading…" line; kind 2 loads again after a saved
 * rule and leaves the status line as it is. Both run on a worker thread and post kind 3 or 4 (draw)
 * or kind 5 (show the error) to the UI thread.
 */
public final class LoadRunnable implements Runnable {

    public final FamilyActivity activity;
    public final int kind;
    public final JSONArray devices;
    public final String error;

    public LoadRunnable(FamilyActivity activity, int kind) {
        this(activity, kind, null, null);
    }

    public LoadRunnable(FamilyActivity activity, int kind, JSONArray devices, String error) {
        this.activity = activity;
        this.kind = kind;
        this.devices = devices;
        this.error = error;
    }

    @Override // java.lang.Runnable
    public final void run() {
        FamilyActivity activity = this.activity;
        switch (this.kind) {
            case 1:
            case 2: {
                String token = ObnoVanApi.getToken(activity);
                if (token == null || StringsKt.isBlank(token)) {
                    activity.runOnUiThread(new LoadRunnable(activity, 5, null, "Sign in to manage your family."));
                    return;
                }
                JSONObject reply = null;
                try {
                    reply = ObnoVanApi.request(ObnoVanApi.instance, "family_settings", token, MapsKt.emptyMap(), 8);
                } catch (Exception ignored) {
                }
                if (reply == null || !reply.optBoolean("ok", false)) {
                    String message = reply != null ? reply.optString("error", "") : "";
                    activity.runOnUiThread(new LoadRunnable(activity, 5, null,
                            message.length() > 0 ? message : "Couldn't reach ObnoVan \u2014 check your connection."));
                    return;
                }
                JSONArray devices = reply.optJSONArray("devices");
                JSONObject limits = reply.optJSONObject("app_limits");
                JSONObject sites = reply.optJSONObject("site_rules");
                // Both maps are volatile, so the UI thread sees them once they are stored here.
                activity.appLimits = limits != null ? limits : new JSONObject();
                activity.siteRules = sites != null ? sites : new JSONObject();
                activity.runOnUiThread(new LoadRunnable(activity, this.kind == 1 ? 3 : 4,
                        devices != null ? devices : new JSONArray(), null));
                return;
            }
            case 3:
            case 4:
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                activity.renderDevices(this.devices);
                activity.attachRulesPanel();
                if (this.kind == 3) {
                    activity.clearStatus();
                }
                return;
            default:
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                activity.showError(this.error);
                return;
        }
    }
}
